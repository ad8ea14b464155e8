package cn.com.bratetec.nzpos.business.plugin;

import android.app.Activity;

import cn.com.bratetec.nzpos.config.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LedScreenPluginTest {

    @Test
    public void ledshowPutsTheAmountOnTheCustomerDisplay() throws Exception {
        File dir = Files.createTempDirectory("serial").toFile();
        new File(dir, "ttyS1.in").createNewFile();
        System.setProperty("serialport.dir", dir.getPath());
        AppConfig.MODEL = AppConfig.DUOXI;
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        CompletableFuture<Object> answer = new CompletableFuture<>();
        new LedScreenPlugin(activity).request("[\"12.50\"]", answer::complete);

        assertEquals(1, ((JSONObject) answer.get(10, TimeUnit.SECONDS)).getInt("status"));
        assertEquals("\u001b@\u001bQA12.50\r", new String(Files.readAllBytes(new File(dir, "ttyS1.out").toPath()), StandardCharsets.US_ASCII));
        System.clearProperty("serialport.dir");
    }
}
