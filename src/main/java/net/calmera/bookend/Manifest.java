package net.calmera.bookend;

public final class Manifest {
  /**
   * Permission name used for GCM message delivery, prefixed with the application ID.
   */
  public static final class permission {
    /**
     * Permission to register with GCM and receive
     *             message
     */
    public static final String C2D_MESSAGE="jp.ac.keio.tsushin.permission.C2D_MESSAGE";
  }
}
