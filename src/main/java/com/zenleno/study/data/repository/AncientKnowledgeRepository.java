/*
 * Declares how ancient-knowledge content for one route id is loaded, returned as a DataResult.
 */
package com.zenleno.study.data.repository;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.knowledge.model.AncientKnowledgeResponse;

public interface AncientKnowledgeRepository {
    DataResult<AncientKnowledgeResponse> getAncientKnowledge(int routeId);
}
