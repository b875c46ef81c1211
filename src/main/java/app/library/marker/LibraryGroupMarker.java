/*
 * Declares an empty package-private marker interface limited to the library group scope.
 */
package app.library.marker;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface LibraryGroupMarker {}
