/*
 * Serves ancient-knowledge requests by passing the route id straight to a remote data source that
 * is built once at construction. Its DataResult comes back unchanged, with no caching and no
 * fallback.
 */
package com.zenleno.study.data.repository;

import android.content.Context;

import com.zenleno.study.data.datasource.knowledge.AncientKnowledgeDataSource;
import com.zenleno.study.data.datasource.knowledge.RemoteAncientKnowledgeDataSource;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.knowledge.model.AncientKnowledgeResponse;

public class DefaultAncientKnowledgeRepository implements AncientKnowledgeRepository {

    private final AncientKnowledgeDataSource remoteDataSource;

    public DefaultAncientKnowledgeRepository(Context context) {
        // The application context is used instead of the caller's, so the data source never holds
        // a short-lived screen context.
        Context appContext = context.getApplicationContext();
        remoteDataSource = new RemoteAncientKnowledgeDataSource(appContext);
    }

    @Override
    public DataResult<AncientKnowledgeResponse> getAncientKnowledge(int routeId) {
        return remoteDataSource.getAncientKnowledge(routeId);
    }
}
