/*
 * Callbacks through which PermissionHelper reports the outcome of a request.
 */
package permission;

public interface PermissionListener {
    void onPermissionsGranted();

    void onPermissionsDenied();
}
