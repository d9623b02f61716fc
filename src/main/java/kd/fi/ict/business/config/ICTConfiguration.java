/*
 * Declares the pull-data and reconciliation parameters as shared static configuration items, each
 * a key plus a built-in default. Current values are read through MutableConfigurationItem's
 * getters, which query BillParamUtil on every call.
 */
package kd.fi.ict.business.config;

import kd.fi.bd.configuration.ConfigurationItem;

/**
 * 账务智能对账影响参数
 */
public class ICTConfiguration {
    public static final ConfigurationItem<Boolean> ENABLE_NEW_PULL_DATA = new MutableConfigurationItem<>("fi.ict.pulldata.newVersion", false);
    /**
     * Underscores are only digit separators: the defaults are 120000, 200000 and, below, 1000.
     */
    public static final ConfigurationItem<Integer> BIZ_ORG_MAX_SIZE = new MutableConfigurationItem<>("fi.ict.pulldata.bizOrgMaxSize", 120_000);
    public static final ConfigurationItem<Integer> BIZ_ORG_MAX_MEM_SIZE = new MutableConfigurationItem<>("fi.ict.pulldata.bizOrgMaxMemSize", 200_000);
    public static final ConfigurationItem<Integer> RECORD_BATCH_SIZE = new MutableConfigurationItem<>("fi.ict.pulldata.recordBatchSize", 1_000);
    public static final ConfigurationItem<Integer> PULL_LOG_DB_TYPE = new MutableConfigurationItem<>("fi.ict.pulldata.logDbType", 3);
    /**
     * Both field-list items are strings read through getString.
     */
    public static final ConfigurationItem<String> RECON_VOUCHER_FIELDS = new MutableConfigurationItem<>("fi.ict.airecon.voucherFields", "");
    public static final ConfigurationItem<String> RECON_EXTRA_FIELDS = new MutableConfigurationItem<>("fi.ict.airecon.extraFields", "");

}
