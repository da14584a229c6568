/*
 * Holds the string constants used as JSON field names, action identifiers and stored state
 * literals, grouped into nested classes: network messages and search, payload parameters,
 * repository configuration, block meta-info, archive locations and scheduling, notifications,
 * schedule definitions and block states. Every member is a public static final String, so each
 * value is a compile-time constant, and nothing here holds state or needs an order of calls.
 * Several groups reuse the same text under different constant names, so two differently named keys
 * can address the same JSON field, and similar names can map to different text.
 */
package com.calvodex.dataengine.commons.utils;

public class JSONKey {

    /**
     * The two error keys sit outside every nested group and are addressed as JSONKey.ERROR_CODE
     * and JSONKey.ERROR_MSG.
     */
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_MSG  = "error_msg";


    /**
     * Keys for network messages: the request id, action, response and credential keys, plus the
     * action identifiers built from three prefixes.
     */
    public static class NET {

        public static final String REQUEST_ID = "request_id";
        public static final String ACTION = "action";
        /**
         * Each prefix ends in a colon. Every action constant below is one of these prefixes
         * followed directly by a path that begins with a slash, so a startsWith test against a
         * prefix sorts an action into session, admin or dr.
         */
        public static final String SESSION_ACTION_PREFIX = "session:";
        public static final String ADMIN_ACTION_PREFIX = "admin:";
        public static final String DR_ACTION_PREFIX = "dr:";

        /**
         * Worked example: SESSION_ACTION_PREFIX plus "/authenticate" gives
         * "session:/authenticate". No separator is inserted between the colon and the slash, so
         * editing a prefix changes every action built from it.
         */
        public static final String AUTHENTICATE_AT = SESSION_ACTION_PREFIX + "/authenticate";

        /**
         * The five admin actions follow the same pattern; for example, HEALTH_AT is
         * "admin:/health".
         */
        public static final String HEALTH_AT = ADMIN_ACTION_PREFIX + "/health";
        public static final String XNODE_INFO_AT = ADMIN_ACTION_PREFIX + "/xnode_info";
        public static final String UPDATE_SECURITY_SETTINGS_AT = ADMIN_ACTION_PREFIX + "/update_security_settings";
        public static final String SHUTDOWN_AT = ADMIN_ACTION_PREFIX + "/shutdown";
        public static final String ARCHIVE_INFO_AT = ADMIN_ACTION_PREFIX + "/archive_info";

        /**
         * The remaining two dozen actions use the dr prefix, and each path repeats the dr_ stem,
         * giving values such as "dr:/dr_data_add" and "dr:/dr_sync".
         */
        public static final String DR_DATA_ADD_AT = DR_ACTION_PREFIX + "/dr_data_add";
        public static final String DR_MIGRATION_DATA_ADD_AT = DR_ACTION_PREFIX + "/dr_migration_data_add";
        public static final String DR_MIGRATION_DATA_VALIDATE_AT = DR_ACTION_PREFIX + "/dr_migration_data_validate";
        public static final String DR_DATA_UPDATE_AT = DR_ACTION_PREFIX + "/dr_data_update";
        public static final String DR_DATA_DELETE_AT = DR_ACTION_PREFIX + "/dr_data_delete";
        public static final String DR_SEARCH_AT = DR_ACTION_PREFIX + "/dr_search";
        public static final String DR_SYNC_AT = DR_ACTION_PREFIX + "/dr_sync";
        public static final String DR_UPDATE_AT = DR_ACTION_PREFIX + "/dr_update";
        public static final String DR_MAIN_BLOCKS_DISK_SIZE_FETCH_AT = DR_ACTION_PREFIX + "/dr_main_blocks_disk_size_fetch";
        public static final String DR_MAIN_BLOCKS_DISK_SIZE_OLDER_THAN_FETCH_AT = DR_ACTION_PREFIX + "/dr_main_blocks_disk_size_older_than_fetch";
        public static final String DR_SCHEMA_SYNC_AT = DR_ACTION_PREFIX + "/dr_schema_sync";
        public static final String DR_BLOCKS_META_SYNC_AT = DR_ACTION_PREFIX + "/dr_blocks_meta_sync";
        public static final String DR_BLOCKS_META_FETCH_AT = DR_ACTION_PREFIX + "/dr_blocks_meta_fetch";
        public static final String DR_BLOCKS_COUNT_FETCH_AT = DR_ACTION_PREFIX + "/dr_blocks_count_fetch";
        public static final String DR_ARCHIVE_OLD_BLOCKS_AT = DR_ACTION_PREFIX + "/dr_archive_old_blocks";
        public static final String DR_ARCHIVE_BLOCKS_LOAD_AT = DR_ACTION_PREFIX + "/dr_archive_blocks_load";
        public static final String DR_ARCHIVE_BLOCKS_UNLOAD_AT = DR_ACTION_PREFIX + "/dr_archive_blocks_unload";
        public static final String DR_ARCHIVE_LOCATIONS_SYNC_AT = DR_ACTION_PREFIX + "/dr_archive_locations_sync";
        public static final String DR_DELETED_BLOCKS_META_FETCH_AT = DR_ACTION_PREFIX + "/dr_deleted_blocks_meta_fetch";
        public static final String DR_TO_DELETE_BLOCKS_META_FETCH_AT = DR_ACTION_PREFIX + "/dr_to_delete_blocks_meta_fetch";
        /**
         * The constant names order their words as add/meta/col and update/meta/info, but the path
         * texts are "dr:/dr_meta_col_add" and "dr:/dr_meta_info_update". Refer to the constants
         * rather than rebuilding the strings from the names.
         */
        public static final String DR_ADD_META_COL_AT = DR_ACTION_PREFIX + "/dr_meta_col_add";
        public static final String DR_UPDATE_META_INFO_AT = DR_ACTION_PREFIX + "/dr_meta_info_update";
        public static final String DR_ARCHIVE_PAGE_INFO_FETCH_AT = DR_ACTION_PREFIX + "/dr_archive_page_info_fetch";
        public static final String DR_ARCHIVE_SCHEDULER_SYNC_AT = DR_ACTION_PREFIX + "/dr_archive_scheduler_sync";

        public static final String RESPONSE = "response";

        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";

        /**
         * Keys for search and aggregation requests and for their results, such as search_result,
         * aggr_result and total_hits.
         */
        public static class SEARCH {

            public static final String QUERY = "query";

            public static final String SELECT_FIELDS = "select_fields";
            public static final String RANGE_FROM = "range_from";
            public static final String RANGE_TO = "range_to";

            public static final String OFFSET = "offset";
            public static final String SIZE = "size";

            /**
             * Singular and plural keys are distinct strings: sort_field against sort_fields,
             * sort_order against sort_orders, and likewise term/terms and
             * stats_field/stats_fields. A value stored under one form is not found under the
             * other.
             */
            public static final String SORT_FIELD = "sort_field";
            public static final String SORT_FIELDS = "sort_fields";

            public static final String SORT_ORDER = "sort_order";
            public static final String SORT_ORDERS = "sort_orders";

            /**
             * DR_NAME_LIST has the same text, "dr_name_list", as PARAMS.DR_NAME_LIST, so the two
             * constants address one JSON field.
             */
            public static final String DR_NAME_LIST = "dr_name_list";
            public static final String DR_BLOCK_NAME_LIST = "dr_block_name_list";

            public static final String AGGR = "aggr";

            public static final String TERM = "term";
            public static final String TERMS = "terms";
            public static final String TERMS_COUNT = "terms_count";
            public static final String TERMS_STATS = "terms_stats";
            public static final String TERMS_DATE_HISTOGRAM = "terms_date_histogram";
            public static final String TERMS_SUMMARY = "terms_summary";
            public static final String SUM = "sum";
            public static final String MIN = "min";
            public static final String MAX = "max";
            public static final String AVG = "avg";
            public static final String STATS = "stats";
            public static final String DATE_HISTOGRAM = "date_histogram";
            public static final String TIME_INTERVAL = "time_interval";
            public static final String FIELD = "field";

            public static final String FIELDS = "fields";
            public static final String PRIME_FIELDS = "prime_fields";
            public static final String TIME_FIELD = "time_field";
            public static final String STATS_FIELD = "stats_field";
            public static final String STATS_TYPE = "stats_type";

            public static final String STATS_FIELDS = "stats_fields";
            public static final String STATS_TYPES = "stats_types";

            public static final String SEARCH_RESULT = "search_result";
            public static final String AGGR_RESULT = "aggr_result";
            public static final String TOTAL_HITS = "total_hits";
            public static final String TOTAL_GROUPS = "total_groups";

            /**
             * Unlike the other keys in this class, the three sort-by values start with an
             * underscore. So "_count" never equals COUNT ("count"), and "_term" never equals TERM
             * ("term").
             */
            public static final String SORT_BY_TERM = "_term";
            public static final String SORT_BY_COUNT = "_count";
            public static final String SORT_BY_STAT = "_stat";

            public static final String INDEX_COUNT = "index_count";
            public static final String COUNT_COL_ALIAS = "count_col_alias";

            public static final String SEARCH_AFTER = "search_after";

            public static final String BUSINESS_HOUR = "business_hour";
            public static final String BUSINESS_HOUR_FROM = "business_hour_from";
            public static final String BUSINESS_HOUR_TO = "business_hour_to";
            public static final String BUSINESS_DAYS = "business_days";


            public static final String TIME_ZONE_ID = "time_zone_id";

            public static final String KEY = "key";
            public static final String COUNT = "count";

            public static final String HISTOGRAM = "histogram";
            public static final String SUMMARY = "summary";
            public static final String TERMS_SUMMARY_STATS = "terms_summary_stats";

            /**
             * The doc-count and bucket-count filters each come as a min key, a max key and a plain
             * key. All six are separate strings.
             */
            public static final String FILTER_MIN_DOC_COUNT = "filter_min_doc_count";
            public static final String FILTER_MAX_DOC_COUNT = "filter_max_doc_count";
            public static final String FILTER_DOC_COUNT = "filter_doc_count";

            public static final String FILTER_MIN_BUCKET_COUNT = "filter_min_bucket_count";
            public static final String FILTER_MAX_BUCKET_COUNT = "filter_max_bucket_count";
            public static final String FILTER_BUCKET_COUNT = "filter_bucket_count";

            public static final String MAX_BOOLEAN_CLAUSE_COUNT = "max_boolean_clause_count";

        }

    }


    /**
     * Keys carried in action payloads and replies. Several repeat text found elsewhere: SIZE,
     * OFFSET, SORT_FIELD and SORT_ORDER equal the SEARCH keys of the same names, and CREATION_TIME
     * and DELETED_TIME equal DR_BLOCK's META_INFO_CREATION_TIME and META_INFO_DELETED_TIME.
     */
    public static class PARAMS {

        public static final String REQUEST_TIMEOUT = "request_timeout";
        public static final String DE_HEALTH = "de_health";
        public static final String DE_NOTIFICATIONS = "de_notifications";
        public static final String XNODE_VERSION = "xnode_version";
        public static final String XNODE_INSTALLATION_PATH = "xnode_installation_path";

        public static final String DR_NAME = "dr_name";
        public static final String DR_NAME_LIST = "dr_name_list";
        public static final String DR_LIST = "dr_list";
        public static final String DR_CONTAINER_NAME = "dr_container_name";

        /**
         * The three disk-size keys for cold, frozen and live storage are separate from
         * DR_DISK_SIZE, so a reply may carry all four side by side.
         */
        public static final String DR_BLOCKS_META = "dr_blocks_meta";
        public static final String DR_BLOCKS_COUNT = "dr_blocks_count";
        public static final String DR_SCHEMA_LIST = "dr_schema_list";
        public static final String DR_DISK_SIZE = "dr_disk_size";
        public static final String DR_COLD_DISK_SIZE = "dr_cold_disk_size";
        public static final String DR_FROZEN_DISK_SIZE = "dr_frozen_disk_size";
        public static final String DR_LIVE_DISK_SIZE = "dr_live_disk_size";

        public static final String DR_BLOCK_NAME = "dr_block_name";
        public static final String DR_BLOCK_MAIN_RETENTION_DAYS = "dr_block_main_retention_days";
        public static final String DR_BLOCK_ARCHIVE_LOADED_RETENTION_DAYS = "dr_block_archive_loaded_retention_days";
        public static final String DR_IS_MAIN = "dr_is_main";

        public static final String ARCHIVE_LOCATION_CLEAN = "archive_location_clean";
        public static final String ARCHIVE_LOCATION_CURRENT_PATH_UPDATE = "archive_location_current_path_update";
        public static final String ARCHIVE_LOCATION_LIST = "archive_location_list";

        public static final String SIZE = "size";
        public static final String SEARCH_TEXT = "search_text";
        public static final String TOTAL_SIZE = "total_size";

        public static final String DATA_FILE_PATH = "data_file_path";
        public static final String DATA_FILE_PATH_LIST = "data_file_path_list";
        public static final String DATA_DOC_LIST = "data_doc_list";
        public static final String FILE_ENCODING = "file_encoding";
        public static final String FILE_LINE_SPLIT_BY = "file_line_split_by";
        public static final String ERROR_COUNT = "error_count";
        public static final String ERROR_LINE_LIST = "error_line_list";
        public static final String INDEXED_DOC_COUNT = "indexed_doc_count";
        public static final String ACTUAL_DOC_COUNT = "actual_doc_count";
        public static final String LINE_COUNT = "line_count";
        public static final String INDEX_PROCESS_TIME = "index_process_time";

        public static final String FROM_TIME = "from_time";
        public static final String TO_TIME = "to_time";
        public static final String SORT_FIELD = "sort_field";
        public static final String SORT_ORDER = "sort_order";
        public static final String OFFSET = "offset";

        public static final String COUNT_ONLY = "count_only";

        public static final String CREATION_TIME = "creation_time";
        public static final String DELETED_TIME = "deleted_time";

        public static final String MIGRATION_STATUS = "migration_status";

        public static final String ARCHIVE_ZIP_PWD = "archive_zip_pwd";

        public static final String RETENTION_DAYS = "retention_days";
        public static final String CAN_LOAD = "can_load";

        public static final String AVAILABLE_DISK_SPACE = "available_disk_space";

        /**
         * The value "dr_to_delete_blocks_meta" carries blocks_meta, which the constant name leaves
         * out. It pairs with DR_DELETED_BLOCKS_META, whose name and text do match.
         */
        public static final String DR_TO_DELETE_META = "dr_to_delete_blocks_meta";
        public static final String DR_DELETED_BLOCKS_META = "dr_deleted_blocks_meta";
        public static final String DE_DELETED_BLOCKS = "de_deleted_blocks";
        public static final String DR_ARCHIVE_PAGE_INFO = "dr_archive_page_info";

        /**
         * ARCHIVE_SCHEDULER_INTERVAL's text has a dr_ prefix that its name lacks. Conversely, the
         * DR_ constants that follow map to unprefixed text such as "column_name" and
         * "occurs_before".
         */
        public static final String ARCHIVE_SCHEDULER_INTERVAL = "dr_archive_scheduler_interval";
        public static final String DR_COLUMN_NAME = "column_name";
        public static final String DR_COLUMN_VALUE = "column_value";
        public static final String DR_COLUMN_TYPE = "column_type";
        public static final String DR_DEFAULT_VALUE = "default_value";
        public static final String DR_OCCURS_BEFORE = "occurs_before";
        public static final String DR_ADD_SUCCESS = "add_success";
        public static final String DR_UPDATE_SUCCESS = "update_success";

        public static final String IS_ARCHIVE_RUNNING = "is_archive_running";

        /**
         * These two values are upper case, unlike the lower-case keys elsewhere in PARAMS, and the
         * text adds FOR: MAIN_MARK_DELETION is "MAIN_MARK_FOR_DELETION".
         */
        public static final String MAIN_MARK_DELETION = "MAIN_MARK_FOR_DELETION";
        public static final String FROZEN_MARK_DELETION = "FROZEN_MARK_FOR_DELETION";


    }

    /**
     * Keys for a data repository's configuration record: its identity, storage options, hot-block
     * rotation settings, retention days for each stage, and node lists.
     */
    public static class DR_CONF {

        public static final String REPOSITORY_NAME = "repository_name";
        public static final String REPOSITORY_STATE = "repository_state";
        public static final String REPOSITORY_TYPE = "repository_type";
        public static final String DESCRIPTION = "description";
        public static final String CONTAINER_NAME = "container_name";
        public static final String IS_LEGACY = "is_legacy";
        public static final String LEGACY_TABLE_NAME = "legacy_table_name";
        public static final String SCHEMA_NAME = "schema_name";
        public static final String STORE_RAW_DATA = "store_raw_data";
        public static final String CONTAINS_DUPLICATE = "contains_duplicate";
        public static final String BLOCK_PREFIX = "block_prefix";
        public static final String BLOCK_MAIN_HOT_COUNT = "block_main_hot_count";
        public static final String BLOCK_MAIN_HOT_REFRESH_INTERVAL = "block_main_hot_refresh_interval";
        public static final String BLOCK_MAIN_HOT_ROTATION_TYPE = "block_main_hot_rotation_type";
        public static final String BLOCK_MAIN_HOT_ROTATION_SIZE = "block_main_hot_rotation_size";
        public static final String BLOCK_MAIN_HOT_ROTATION_PERIOD = "block_main_hot_rotation_period";
        public static final String BLOCK_MAIN_RETENTION_DAYS = "block_main_retention_days";
        public static final String BLOCK_FROZEN_S1_RETENTION_DAYS = "block_frozen_s1_retention_days";
        public static final String BLOCK_FROZEN_RETENTION_DAYS = "block_frozen_s2_retention_days";
        public static final String BLOCK_DEFROST_RETENTION_DAYS = "block_defrost_retention_days";
        public static final String BLOCK_GRACE_RETENTION_DAYS = "block_grace_retention_days";
        public static final String XNODES = "xnodes";
        public static final String NODES = "nodes";

    }

    /**
     * Keys for a block's meta-info record. META_INFO_DR_NAME is "datarepository_name", not the
     * "dr_name" text of PARAMS.DR_NAME, so the repository name is spelled differently in the two
     * kinds of record.
     */
    public static class DR_BLOCK {

        /**
         * META_INFO_COUNT ("count") and META_INFO_DOC_COUNT ("doc_count") are different fields.
         * The former has the same text as SEARCH.COUNT.
         */
        public static final String META_INFO_COUNT = "count";
        public static final String META_INFO_LAST_ID = "last_id";
        public static final String META_INFO_BLOCK_NAME = "block_name";
        public static final String META_INFO_VERSION = "version";
        public static final String META_INFO_DR_NAME = "datarepository_name";
        public static final String META_INFO_CREATION_TIME = "creation_time";
        public static final String META_INFO_RANGE_FROM = "range_from";
        public static final String META_INFO_RANGE_TO = "range_to";
        public static final String META_INFO_STATE = "state";
        public static final String META_INFO_STATUS = "status";
        public static final String META_INFO_ZIP_PASSWORD = "zip_password";
        public static final String META_INFO_IS_MERGED = "is_merged";
        public static final String META_INFO_DOC_COUNT = "doc_count";
        public static final String META_INFO_SIZE = "size";
        public static final String META_INFO_RAW_SIZE = "raw_size";
        public static final String META_INFO_COLD_SIZE = "cold_size";
        public static final String META_INFO_BLOCK_ID = "block_id";
        public static final String META_INFO_DELETED_TIME = "deleted_time";

        /**
         * BLOCK_STATE_FROZEN is the bare word "FROZEN", whereas DB_STATE.FROZEN is "'FROZEN'" with
         * quotes, so the two never compare equal as strings.
         */
        public static final String BLOCK_STATE_FROZEN = "FROZEN";

    }

    /**
     * Keys for each archive location entry. SIZE and STATE share their text with PARAMS.SIZE and
     * DR_BLOCK.META_INFO_STATE.
     */
    public static class ARCHIVE_LOCATIONS_CONF {
        public static final String PATH = "path";
        public static final String BLOCKS_COUNT = "blocks_count";
        public static final String SIZE = "size";
        public static final String STATE = "state";
    }

    public static class ARCHIVE_SCHEDULER_CONF {
        /**
         * This key is hyphenated, "cron-expression", whereas SCHEDULE.CRON_EXPRESSION is camel
         * case, "cronExpression", so the two are not interchangeable.
         */
        public static final String CRON_EXPRESSION = "cron-expression";
    }

    public static class KEY {
        public static final String STATS_FIELD_DATA_TYPE = "stats_field_data_type";

    }

    public static class NOTIFICATIONS {
        public static final String DE_RESTARTING_FREQUENTLY = "de_restarting_frequently";
        public static final String DATAREPOSITORY_MISSING = "datarepository_missing";
    }


    /**
     * Schedule-definition keys use camel-case text such as "jobClass" and "misfireInstruction",
     * rather than the snake_case used by most other groups.
     */
    public static class SCHEDULE {

        public static final String DELETE_JOBS_AND_TRIGGERS = "deleteJobsAndTriggers";
        public static final String SCHEDULE = "schedule";
        public static final String JOB = "job";
        public static final String NAME = "name";
        public static final String GROUP = "group";
        public static final String JOB_CLASS = "jobClass";
        public static final String TRIGGER = "trigger";
        public static final String CRON = "cron";
        public static final String CRON_EXPRESSION = "cronExpression";
        public static final String MISFIRE_INSTRUCTION = "misfireInstruction";

        public static final String ARCHIVE_JOB_TRIGGER = "ArchiveJobTrigger";

        public static class MISFIRE_INSTRUCTIONS {

            /**
             * The value repeats the constant's own name exactly.
             */
            public static final String MISFIRE_INSTRUCTION_DO_NOTHING = "MISFIRE_INSTRUCTION_DO_NOTHING";

        }

    }

    /**
     * Each value is its field name wrapped in single quotes; for example, COLD__TO_FROZEN holds
     * "'COLD__TO_FROZEN'". The quotes are part of the string, so any text built from these
     * constants includes them, and comparing against an unquoted state name fails.
     */
    public static class DB_STATE {

        public static final String HOT = "'HOT'";
        public static final String COLD = "'COLD'";
        public static final String FROZEN = "'FROZEN'";
        public static final String DEFROST = "'DEFROST'";
        public static final String ERROR = "'ERROR'";
        public static final String DELETED = "'DELETED'";


        /**
         * Combined states join two stage names with a double underscore, as in FROZEN__TO_DEFROST.
         */
        public static final String COLD__TO_FROZEN = "'COLD__TO_FROZEN'";
        public static final String FROZEN__COLD_INDEX_ND = "'FROZEN__COLD_INDEX_ND'";
        public static final String FROZEN__DEFROST_INDEX_ND = "'FROZEN__DEFROST_INDEX_ND'";
        public static final String FROZEN__TO_DEFROST = "'FROZEN__TO_DEFROST'";
    }
}
