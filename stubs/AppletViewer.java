// Stand-in for the browser's Java plug-in that hosted MCURVE5 on its page: it gives the applet
// its <param>s and code base, shows it, and calls init, start and stop. Nothing more.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer implements AppletStub
{
    Map<String,String> params=new HashMap<>();
    URL base;

    /**
     * Each argument is NAME=VALUE, one applet parameter; WIDTH and HEIGHT size the applet.
     */
    public static MCURVE5 show(String[] args) throws Exception{
        AppletViewer v=new AppletViewer();
        for(String a:args){
            int i=a.indexOf('=');
            v.params.put(a.substring(0,i),a.substring(i+1));
        }
        v.base=Paths.get("").toAbsolutePath().toUri().toURL();
        MCURVE5 applet=new MCURVE5();
        applet.setStub(v);
        applet.setPreferredSize(new Dimension(Integer.parseInt(v.params.getOrDefault("WIDTH","400")),
                Integer.parseInt(v.params.getOrDefault("HEIGHT","300"))));
        Frame frame=new Frame("MCURVE5");
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                applet.stop();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }
    public static void main(String[] args) throws Exception{
        show(args);
    }
    public String getParameter(String name){
        return params.get(name);
    }
    public URL getCodeBase(){
        return base;
    }
    public URL getDocumentBase(){
        return base;
    }
    public boolean isActive(){
        return true;
    }
    public AppletContext getAppletContext(){
        return null;
    }
    public void appletResize(int width,int height){
    }
}
