/*
 * Stand-in for RecoverySystem.installPackage, which on a device writes the recovery command and
 * reboots. This one records the package and the command and returns, as a device does just
 * before it reboots.
 */
package com.melsavio.stubs;

import android.content.Context;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystemStub {

    public static File installedPackage;
    public static String command;

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        command = "--update_package=" + packageFile.getCanonicalPath() + "\n--locale="
                + Locale.getDefault().toLanguageTag() + "\n";
        installedPackage = packageFile;
    }

    public static void reset() {
        installedPackage = null;
        command = null;
    }
}
