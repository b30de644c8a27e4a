/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package wsdl.mimi;

public final class Manifest {
  public static final class permission {
    public static final String mimi="getui.permission.GetuiService.wsdl.mimi";
  }
}
