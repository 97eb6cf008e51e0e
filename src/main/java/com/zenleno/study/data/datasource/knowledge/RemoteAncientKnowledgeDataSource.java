/*
 * Network-backed source for ancient-knowledge content: the route id is passed unchanged to the API
 * service, and ApiCallExecutor turns the call into a DataResult.
 */
package com.zenleno.study.data.datasource.knowledge;

import android.content.Context;

import com.zenleno.study.data.remote.ApiCallExecutor;
import com.zenleno.study.data.remote.ApiClient;
import com.zenleno.study.data.remote.AppApiService;
import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.knowledge.model.AncientKnowledgeResponse;

public class RemoteAncientKnowledgeDataSource implements AncientKnowledgeDataSource {
    private final Context appContext;

    public RemoteAncientKnowledgeDataSource(Context context) {
        // Stores the application context so no activity-level context is retained here.
        appContext = context.getApplicationContext();
    }

    @Override
    public DataResult<AncientKnowledgeResponse> getAncientKnowledge(int routeId) {
        return ApiCallExecutor.execute(api().getAncientKnowledge(routeId));
    }

    /**
     * The service is fetched from ApiClient on every call rather than kept in a field.
     */
    private AppApiService api() {
        return ApiClient.appApiService(appContext);
    }
}
