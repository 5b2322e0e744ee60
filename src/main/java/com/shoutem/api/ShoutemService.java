/*
 * Declares a Retrofit GET on the API's latest_version path that sends the network id, API version,
 * screen density, current configuration id and bundle type as query parameters and decodes the
 * answer into a LatestVersion.
 */
package com.shoutem.api;

import retrofit.http.GET;
import retrofit.http.Query;

public interface ShoutemService {

    @GET("/api/latest_version")
    LatestVersion getLatestVersion(@Query("networkId") long networkId,
                                   @Query("apiVersion") int apiVersion,
                                   @Query("screenDensity") String screenDensity,
                                   @Query("currentConfigurationId") long currentConfigurationId,
                                   @Query("bundleType") String bundleType);
}
