/*
 * Holds this app package's custom permission names as string constants, grouped in a nested
 * permission class.
 */
package com.netease.newspikeme;

public final class Manifest {

    public final static class permission {

        public final static String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.netease.newspikeme.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

        public final static String ngpush = "com.netease.newspikeme.permission.ngpush";
    }
}
