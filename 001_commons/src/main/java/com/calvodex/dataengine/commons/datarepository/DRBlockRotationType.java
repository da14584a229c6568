package com.calvodex.dataengine.commons.datarepository;

/**
 * When a hot block is rotated: SIZE rotates it once it holds block_main_hot_rotation_size documents.
 */
public enum DRBlockRotationType {
    /**
     * The only rotation type. Renaming it changes what valueOf accepts.
     */
    SIZE
}
