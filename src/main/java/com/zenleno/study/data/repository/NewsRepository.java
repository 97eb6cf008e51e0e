/*
 * Declares the news calls: the full list, and one item by numeric id, both returned as DataResult.
 */
package com.zenleno.study.data.repository;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.news.model.NewsDetailResponse;
import com.zenleno.study.ui.news.model.NewsListResponse;

public interface NewsRepository {
    DataResult<NewsListResponse> getNewsList();

    DataResult<NewsDetailResponse> getNewsDetail(int newsId);
}
