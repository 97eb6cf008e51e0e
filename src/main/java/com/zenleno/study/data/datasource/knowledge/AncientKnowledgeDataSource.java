/*
 * Contract for loading ancient-knowledge content for one route id.
 */
package com.zenleno.study.data.datasource.knowledge;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.knowledge.model.AncientKnowledgeResponse;

public interface AncientKnowledgeDataSource {
    DataResult<AncientKnowledgeResponse> getAncientKnowledge(int routeId);
}
