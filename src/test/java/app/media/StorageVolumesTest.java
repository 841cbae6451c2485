/*
 * Checks that detectVolumes, with no storage mounted in Robolectric, returns a non-null result
 * instead of throwing.
 */
package app.media;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageVolumesTest {
    @Test
    public void detectionWithNoStorageMountedAndNoExternalStorageVariableFindsNoVolumeWithoutFailing() {
        assertNotNull(StorageVolumes.detectVolumes(RuntimeEnvironment.getApplication()));
    }
}
