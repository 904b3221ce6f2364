/*
 * Part of the device stand-in: Robolectric's Activity.showDialog prepares a managed dialog only
 * when it creates it, where Android prepares it at every show. This shadow prepares a dialog that
 * already exists before it is shown again, as Android does.
 */
package oblanix.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle bundle) {
        Dialog dialog = getDialogById(id);

        if (dialog != null) {
            try {
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                prepare.setAccessible(true);
                prepare.invoke(activity, id, dialog, bundle);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        return super.showDialog(id, bundle);
    }
}
