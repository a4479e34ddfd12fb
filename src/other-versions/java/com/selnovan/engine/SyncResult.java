/*
 * Immutable result of a sync run, holding a SyncStatus, the resulting AppConfig, three counts, a
 * needLogin list of strings and an optional SyncBase. Status, config and needLogin must be
 * non-null, while base may be null, which equals and hashCode both handle. A second constructor
 * lets callers leave arguments out through a bit mask.
 */
package com.selnovan.engine;

import java.util.List;

import unnamed.ac0;
import unnamed.ge0;
import unnamed.ol1;
import unnamed.qg2;
import unnamed.vs0;

public final class SyncResult {
    private final AppConfig config;
    private final int pulledProfiles;
    private final int pushedProfiles;
    private final int addedProviders;
    private final List<String> needLogin;
    private final SyncBase base;
    private final SyncStatus status;

    /**
     * The counts are stored exactly as given, and negative values are not rejected.
     */
    public SyncResult(SyncStatus syncStatus, AppConfig appConfig, int pulledProfiles, int pushedProfiles, int addedProviders, List<String> needLogin, SyncBase syncBase) {
        syncStatus.getClass();
        appConfig.getClass();
        needLogin.getClass();
        this.status = syncStatus;
        this.config = appConfig;
        this.pulledProfiles = pulledProfiles;
        this.pushedProfiles = pushedProfiles;
        this.addedProviders = addedProviders;
        this.needLogin = needLogin;
        this.base = syncBase;
    }

    // Bits in mask mark which arguments take their default value.
    public SyncResult(SyncStatus syncStatus, AppConfig appConfig, int pulledProfiles, int pushedProfiles, int addedProviders, List needLogin, SyncBase syncBase, int mask, ge0 marker) {
        // Bits 4, 8, 16, 32 and 64 replace pulledProfiles, pushedProfiles, addedProviders,
        // needLogin and syncBase with 0, 0, 0, vs0.b and null. Bits 1 and 2 are not checked, so
        // status and config are always taken as passed. For example, mask 36 (4+32) zeroes
        // pulledProfiles and uses vs0.b for needLogin.
        this(syncStatus, appConfig, (mask & 4) != 0 ? 0 : pulledProfiles, (mask & 8) != 0 ? 0 : pushedProfiles, (mask & 16) != 0 ? 0 : addedProviders, (mask & 32) != 0 ? vs0.b : needLogin, (mask & 64) != 0 ? null : syncBase);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SyncResult)) {
            return false;
        }
        SyncResult syncResult = (SyncResult) obj;
        if (this.status == syncResult.status && ol1.f(this.config, syncResult.config) && this.pulledProfiles == syncResult.pulledProfiles && this.pushedProfiles == syncResult.pushedProfiles && this.addedProviders == syncResult.addedProviders && ol1.f(this.needLogin, syncResult.needLogin)) {
            return ol1.f(this.base, syncResult.base);
        }
        return false;
    }

    public final int getAddedProviders() {
        return this.addedProviders;
    }

    public final SyncBase getBase() {
        return this.base;
    }

    public final AppConfig getConfig() {
        return this.config;
    }

    public final List<String> getNeedLogin() {
        return this.needLogin;
    }

    public final int getPulledProfiles() {
        return this.pulledProfiles;
    }

    public final int getPushedProfiles() {
        return this.pushedProfiles;
    }

    public final SyncStatus getStatus() {
        return this.status;
    }

    @Override
    public int hashCode() {
        // Combines status, config, the three counts and needLogin with multiplier 31, then adds
        // base's hash, or 0 when base is null.
        int hash = qg2.f(this.needLogin, ac0.b(this.addedProviders, ac0.b(this.pushedProfiles, ac0.b(this.pulledProfiles, (this.config.hashCode() + (this.status.hashCode() * 31)) * 31, 31), 31), 31), 31);
        SyncBase syncBase = this.base;
        return hash + (syncBase == null ? 0 : syncBase.hashCode());
    }

    @Override
    public String toString() {
        return "SyncResult(status=" + this.status + ", config=" + this.config + ", pulledProfiles=" + this.pulledProfiles + ", pushedProfiles=" + this.pushedProfiles + ", addedProviders=" + this.addedProviders + ", needLogin=" + this.needLogin + ", base=" + this.base + ")";
    }
}
