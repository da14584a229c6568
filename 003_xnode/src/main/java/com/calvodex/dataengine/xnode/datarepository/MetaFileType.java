/*
 * Two kinds of meta file, MAIN and ARCHIVE, with no behaviour attached.
 */
package com.calvodex.dataengine.xnode.datarepository;

public enum MetaFileType {
    MAIN,
    ARCHIVE
}
