package com.jaltevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    /** Every resource the package holds sits at the id R gives it, by type and name. */
    @Test
    public void packagedResourcesKeepRsIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int held = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                int byName = res.getIdentifier(field.getName(), type.getSimpleName(), "com.jaltevo.app");
                if (byName == 0) continue;
                held++;
                assertEquals(type.getSimpleName() + "/" + field.getName(), id, byName);
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(field.getName(), res.getResourceEntryName(id));
            }
        }
        assertTrue("resources held: " + held, held > 150);
        assertEquals("JalteVo", res.getString(R.string.app_name));
    }
}
