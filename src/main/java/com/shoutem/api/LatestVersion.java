/*
 * Carries one latest-version answer: configuration id, download url, hash, critical flag, screen
 * density and modification time.
 */
package com.shoutem.api;

import java.io.Serializable;
import java.util.Date;

public class LatestVersion implements Serializable {

    public long configurationId;
    public String url;
    public String hash;
    public boolean critical;
    public String screenDensity;
    public Date modificationTime;
}
