/*
 * Passes the package name to a.a twice: first as a key and value pair, then in a one-entry map
 * under the event name app_launch.
 */
package com.dorvivia.IslamicDuaMp3;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
    
    @Override
    public final void a() {
        a.a("package_name", "com.dorvivia.IslamicDuaMp3");
        
        Map<String, String> map = new HashMap<String, String>();
        map.put("package_name", "com.dorvivia.IslamicDuaMp3");
        a.a("app_launch", map);
    }
}
