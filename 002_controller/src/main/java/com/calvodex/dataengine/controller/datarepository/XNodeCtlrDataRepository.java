package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRSchema;
import com.calvodex.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.commons.datarepository.XNodeDRConfFile;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A data repository held by XNodes, built from one section of the repository INI file.
 */
public class XNodeCtlrDataRepository extends CtlrDataRepository {

    public XNodeCtlrDataRepository(XNodeDRConfFile.DataRepositoryBean bean, DRSchema schema) {
        // DRType.get's result is passed unchanged, so a type it does not know leaves
        // getRepositoryType null; the Elastic form falls back to GENERIC.
        super(bean.repositoryName(), bean.repositoryState(), DRType.get(bean.repositoryType()), bean.legacyTableName(),
                bean.blockPrefix(), bean.nodes(), schema);
    }

    /**
     * An XNode repository is searched as a whole by its name, so it counts as one index.
     */
    @Override
    public String getElasticIndexListStr(long fromTime, long toTime, AtomicInteger totalIndices) {
        // fromTime and toTime play no part.
        totalIndices.incrementAndGet();
        return getRepositoryName();
    }
}
