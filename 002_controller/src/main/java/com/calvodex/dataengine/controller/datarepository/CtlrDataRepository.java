package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRSchema;
import com.calvodex.dataengine.commons.datarepository.DRType;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The controller's view of one data repository: its conf values, the hosts of the nodes that hold
 * it and its schema. Built from the repository INI file by the engine's manager.
 */
public abstract class CtlrDataRepository {

    private final String repositoryName;
    private final String repositoryState;
    private final DRType repositoryType;
    private final String legacyTableName;
    private final String blockPrefix;
    /**
     * getNodes returns this same list, so changes made through it show here.
     */
    private final ArrayList<String> nodes;
    private final DRSchema schema;

    /**
     * Values are stored as given, with no checks; repositoryType may be null, since only the
     * Elastic subclass replaces an unknown type with GENERIC.
     */
    protected CtlrDataRepository(String repositoryName, String repositoryState, DRType repositoryType, String legacyTableName,
                                 String blockPrefix, ArrayList<String> nodes, DRSchema schema) {
        this.repositoryName = repositoryName;
        this.repositoryState = repositoryState;
        this.repositoryType = repositoryType;
        this.legacyTableName = legacyTableName;
        this.blockPrefix = blockPrefix;
        this.nodes = nodes;
        this.schema = schema;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public DRType getRepositoryType() {
        return repositoryType;
    }

    public String getRepositoryState() {
        return repositoryState;
    }

    /**
     * Host names of the nodes holding this repository, as written in the conf file.
     */
    public ArrayList<String> getNodes() {
        return nodes;
    }

    /**
     * Field names of the schema in field order, so a data row's cells map to them by position.
     */
    public ArrayList<String> getIndexFieldNameList() {
        return schema.getIndexFieldNames();
    }

    /**
     * The engine indices of this repository that cover fromTime..toTime, joined with " OR ", each
     * one counted in totalIndices.
     */
    public abstract String getElasticIndexListStr(long fromTime, long toTime, AtomicInteger totalIndices) throws Exception;

    protected DRSchema getSchema() {
        return schema;
    }

    /**
     * Package-private: read by the manager's lookups by legacy table name and block prefix, which
     * compare ignoring case.
     */
    String getLegacyTableName() {
        return legacyTableName;
    }

    String getBlockPrefix() {
        return blockPrefix;
    }
}
