package com.Talrovan.DKB;

/**
 * Contains strings used in the AndroidManifext.xml file
 */
public final class Manifest {

  public static final class permission {
    /**
     * This must match the permission name declared in the manifest.
     */
    public static final String PROCESS_PUSH_MSG = "com.Talrovan.DKB.permission.PROCESS_PUSH_MSG";
  } 
}
