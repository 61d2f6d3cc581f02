// Stand-in for the browser's window object, which the browser's Java plug-in handed to an applet.
// No browser hosts the applet here: eval prints the script it is given and runs nothing.
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
    public static JSObject getWindow(Applet applet){
        return new JSObject();
    }
    public Object eval(String script){
        System.out.println("eval: "+script);
        return null;
    }
}
