package com.calvodex.dataengine.commons.datarepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * get maps an OR of flag bits to one query type, or null when no type has that exact mask.
 */
class DRQueryTypeTest {

    // DRQuery starts from bit 1 and ORs in GROUP 32, GROUP_PRIME 288, stats 8 and a series 16.
    @Test
    void getResolvesTheKeywordCombinations() {
        assertEquals(DRQueryType.SEARCH_ONLY, DRQueryType.get(1));
        assertEquals(DRQueryType.AGGR_TERMS_COUNT, DRQueryType.get(1 | 32));
        assertEquals(DRQueryType.AGGR_TERMS_STATS, DRQueryType.get(1 | 32 | 8));
        assertEquals(DRQueryType.AGGR_TERMS_DATE_HISTOGRAM, DRQueryType.get(1 | 32 | 16));
        // 288 is 256 | 32, so GROUP_PRIME already carries GROUP's bit.
        assertEquals(DRQueryType.AGGR_TERMS_SUMMARY, DRQueryType.get(1 | 288));
        assertEquals(DRQueryType.AGGR_TERMS_SUMMARY_STATS, DRQueryType.get(1 | 288 | 8));
        // Stats without GROUP is plain stats.
        assertEquals(DRQueryType.AGGR_STATS, DRQueryType.get(1 | 8));
        assertEquals(DRQueryType.AGGR_DATE_HISTOGRAM, DRQueryType.get(1 | 16));

        // stats plus a series without GROUP, and any mask lacking bit 1, match nothing
        assertNull(DRQueryType.get(1 | 8 | 16));
        assertNull(DRQueryType.get(32));
    }
}
