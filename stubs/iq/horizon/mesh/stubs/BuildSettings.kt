/*
 * Stand-in for rebuilding the app with other settings: a Resources shadow that answers the
 * settings strings (endpoint, google_web_id, directory_key) from values that the launcher or a
 * test sets, and every other text from the packaged resources. Registered in
 * robolectric.properties; clear() brings back the packaged, blank settings.
 */
package iq.horizon.mesh.stubs

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(Resources::class)
class BuildSettings : ShadowResources() {
    @RealObject
    private lateinit var resources: Resources

    @Implementation
    fun getText(id: Int): CharSequence = values[id] ?: reflector(Real::class.java, resources).getText(id)

    @ForType(Resources::class)
    private interface Real {
        @Direct
        fun getText(id: Int): CharSequence
    }

    companion object {
        private val values = java.util.concurrent.ConcurrentHashMap<Int, String>()

        fun set(id: Int, value: String) { values[id] = value }
        fun clear() = values.clear()
    }
}
