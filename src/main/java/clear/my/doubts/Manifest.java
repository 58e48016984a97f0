/*
 * Holds the permission name the listener service requires of any broadcaster to its receiver.
 */
package clear.my.doubts;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "clear.my.doubts.permission.C2D_MESSAGE";
  }
}
