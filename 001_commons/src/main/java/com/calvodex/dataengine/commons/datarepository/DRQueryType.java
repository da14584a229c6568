/*
 * Lists the query kinds and gives each an integer bit mask, so that a set of flags can be turned
 * back into a single query type with get.
 */
package com.calvodex.dataengine.commons.datarepository;

// Each type has a bit mask derived from its ordinal; combined types OR the masks of their parts
public enum DRQueryType {

    SEARCH_ONLY,
    COUNT,
    UNIQUE_COUNT,
    AGGR_STATS,
    AGGR_DATE_HISTOGRAM,
    AGGR_TERMS_COUNT,
    AGGR_TERMS_STATS {
        @Override
        public int bitMask() {
            return AGGR_TERMS_COUNT.bitMask() | AGGR_STATS.bitMask();
        }
    },
    AGGR_TERMS_DATE_HISTOGRAM {
        @Override
        public int bitMask() {
            return AGGR_TERMS_COUNT.bitMask() | AGGR_DATE_HISTOGRAM.bitMask();
        }
    },
    AGGR_TERMS_SUMMARY {
        @Override
        public int bitMask() {
            // super.bitMask() is this constant's own ordinal bit, 2^8 = 256, so the mask is 32 |
            // 256 = 288; AGGR_TERMS_SUMMARY_STATS then adds 8 to give 296.
            return AGGR_TERMS_COUNT.bitMask() | super.bitMask();
        }
    },
    AGGR_TERMS_SUMMARY_STATS {
        @Override
        public int bitMask() {
            return AGGR_STATS.bitMask() | AGGR_TERMS_SUMMARY.bitMask();
        }
    };

    public static DRQueryType get(int bitMask) {
        for (DRQueryType drQueryType: values()) {
            // The SEARCH_ONLY bit (1) is always added, so the caller's mask must include it:
            // get(41) returns AGGR_TERMS_STATS (40 | 1), while get(40) returns null.
            if ((drQueryType.bitMask() | DRQueryType.SEARCH_ONLY.bitMask()) == bitMask) {
                return drQueryType;
            }
        }
        return null;
    }

    public int bitMask() {
        // The double from Math.pow is cast to int; this is exact for these small ordinals, e.g.
        // ordinal 5 gives 32.
        return (int) Math.pow(2, this.ordinal());
    }
}
