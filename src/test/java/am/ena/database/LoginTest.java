package am.ena.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import am.ena.smartmeter.MainActivity;
import am.ena.smartmeter.MyApp;
import am.ena.smartmeter.SplashScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The login's error paths: the SQL login and the server's answers to GetUserDeviceStatus. */
public class LoginTest extends StandInTestBase {

    private void expectError(SplashScreen splash, String password, String message) throws Exception {
        ShadowDialog.reset();
        login(splash, password);
        await(() -> message.equals(errorShown()));
    }

    @Test
    public void refusalsShowTheirErrorDialogsAndStoreNoSignature() throws Exception {
        SplashScreen splash = startPointed().get();
        MyApp.settings.setSqlPassword("wrong");
        expectError(splash, PASSWORD, "SQL սերվերի հետ կապի հաստատման սխալ։");
        MyApp.settings.setSqlPassword("PASSWORD_PLACEHOLDER");

        expectError(splash, "4321", "Գախտնաբառը սխալ է։");
        String device = "device|" + IMEI + "|7110eda4d09e062aa5e4a390b0a572ac0d2c0220|";
        edit(device + "0|0|", device + "1|0|");
        expectError(splash, PASSWORD, "Այս օգտատերը արգելափակված է։ \nԱնհրաժեշտության դեպքում զանգահարել ադմինիստրատորին");
        edit(device + "1|0|", device + "0|1|");
        expectError(splash, PASSWORD, "Այս սարքը արգելափակված է։ \nԱնհրաժեշտության դեպքում զանգահարել ադմինիստրատորին");
        edit("device|" + IMEI, "device|0");
        expectError(splash, PASSWORD, "Այս սարքը համակարգում գրանցված չէ։");

        assertFalse(MyApp.settings.hasServerAddress());
        assertNull(started(splash, MainActivity.class));
    }
}
