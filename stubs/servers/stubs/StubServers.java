/*
 * Starts and stops the stand-ins for the app's outside servers together: the web service and
 * sync host (https, 443), the SMS gateway (http, 80) and the image upload server (a free port,
 * handed out as the profile's PORT). The hosts file and keystore beside stubs/data make the
 * names the app uses reach them (see the README).
 */
package stubs;

import java.io.File;

public class StubServers {
    public static final File Dir = new File(System.getProperty("stubs.dir", "stubs"));
    public final ImageServer images = new ImageServer(new File("target/stub-uploads"));
    public final SmsGateway sms = new SmsGateway();
    public WebService web;

    public StubServers start() throws Exception {
        web = new WebService(new File(Dir, "data"), images.start());
        web.start();
        sms.start();
        return this;
    }

    public void stop() throws Exception {
        web.stop();
        sms.stop();
        images.stop();
    }
}
