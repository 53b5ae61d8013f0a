// Stand-in for the device's asset listing: Robolectric's AssetManager.list names the files in
// nested folders by their path from the listed folder ("de/BM-Handbuch.pdf") and leaves the
// folders out. The device lists the immediate children, folders included ("de"); this shadow keeps
// Robolectric's asset manager and lists as the device does. Registered in robolectric.properties.
package host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, minSdk = 34)
public class HostAssetManager extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
        if (entries == null) return null;
        Set<String> children = new LinkedHashSet<>();
        for (String entry : entries) children.add(entry.split("/", 2)[0]);
        return children.toArray(new String[0]);
    }
}
