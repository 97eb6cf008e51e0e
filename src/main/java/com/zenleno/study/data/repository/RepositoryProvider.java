/*
 * Hands out one shared instance of each repository, created on first request and then kept in a
 * static field. Every getter uses double-checked locking: it reads a volatile field without a
 * lock, then checks again inside a lock on the class, so concurrent first calls build only one
 * instance. All eight getters share the same class lock. Each instance receives the application
 * context, never the caller's own context.
 */
package com.zenleno.study.data.repository;

import android.content.Context;

public final class RepositoryProvider {

    /**
     * Being volatile makes a fully built repository visible to threads that read the field without
     * taking the lock; without it, a reader could see a partly constructed object.
     */
    private static volatile CheckInRepository checkInRepository;
    private static volatile HomeRepository homeRepository;
    private static volatile NewsRepository newsRepository;
    private static volatile SpotRepository spotRepository;
    private static volatile RouteRepository routeRepository;
    private static volatile UserRepository userRepository;
    private static volatile AncientKnowledgeRepository ancientKnowledgeRepository;
    private static volatile FootprintShareRepository footprintShareRepository;

    /**
     * The constructor is private, so the class is reached only through its static getters.
     */
    private RepositoryProvider() {
    }

    /**
     * Every caller receives the same DefaultCheckInRepository, so its synchronized sync pass locks
     * on this one shared object.
     */
    public static CheckInRepository checkInRepository(Context context) {
        if (checkInRepository == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (RepositoryProvider.class) {
                if (checkInRepository == null) {
                    // Once the field is set, later callers' contexts are ignored; the shared
                    // instance keeps the application context of the first call.
                    checkInRepository = new DefaultCheckInRepository(context.getApplicationContext());
                }
            }
        }
        return checkInRepository;
    }

    public static HomeRepository homeRepository(Context context) {
        if (homeRepository == null) {
            synchronized (RepositoryProvider.class) {
                if (homeRepository == null) {
                    homeRepository = new DefaultHomeRepository(context.getApplicationContext());
                }
            }
        }
        return homeRepository;
    }

    public static NewsRepository newsRepository(Context context) {
        if (newsRepository == null) {
            synchronized (RepositoryProvider.class) {
                if (newsRepository == null) {
                    newsRepository = new DefaultNewsRepository(context.getApplicationContext());
                }
            }
        }
        return newsRepository;
    }

    public static SpotRepository spotRepository(Context context) {
        if (spotRepository == null) {
            synchronized (RepositoryProvider.class) {
                if (spotRepository == null) {
                    spotRepository = new DefaultSpotRepository(context.getApplicationContext());
                }
            }
        }
        return spotRepository;
    }

    public static RouteRepository routeRepository(Context context) {
        if (routeRepository == null) {
            synchronized (RepositoryProvider.class) {
                if (routeRepository == null) {
                    routeRepository = new DefaultRouteRepository(context.getApplicationContext());
                }
            }
        }
        return routeRepository;
    }

    public static UserRepository userRepository(Context context) {
        if (userRepository == null) {
            synchronized (RepositoryProvider.class) {
                if (userRepository == null) {
                    userRepository = new DefaultUserRepository(context.getApplicationContext());
                }
            }
        }
        return userRepository;
    }

    public static AncientKnowledgeRepository ancientKnowledgeRepository(Context context) {
        if (ancientKnowledgeRepository == null) {
            synchronized (RepositoryProvider.class) {
                if (ancientKnowledgeRepository == null) {
                    ancientKnowledgeRepository = new DefaultAncientKnowledgeRepository(context.getApplicationContext());
                }
            }
        }
        return ancientKnowledgeRepository;
    }

    public static FootprintShareRepository footprintShareRepository(Context context) {
        if (footprintShareRepository == null) {
            synchronized (RepositoryProvider.class) {
                if (footprintShareRepository == null) {
                    footprintShareRepository = new DefaultFootprintShareRepository(context.getApplicationContext());
                }
            }
        }
        return footprintShareRepository;
    }
}
