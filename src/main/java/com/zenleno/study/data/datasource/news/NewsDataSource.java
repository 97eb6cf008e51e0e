/*
 * Contract for reading one news item by id and reading the news list, both as DataResults.
 */
package com.zenleno.study.data.datasource.news;

import com.zenleno.study.data.result.DataResult;
import com.zenleno.study.ui.news.model.NewsDetailResponse;
import com.zenleno.study.ui.news.model.NewsListResponse;

public interface NewsDataSource {
    DataResult<NewsDetailResponse> getNewsDetail(int id);

    DataResult<NewsListResponse> getNewsList();
}
