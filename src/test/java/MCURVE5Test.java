/*
 * Drives the MCURVE5 applet through AppletViewer, which hosts it in a Frame with the parameters
 * built by show, and checks data loading, axis scaling, error codes, retrying a pending file, key
 * and mouse selection, page calls, script output and number and date formatting. Each test keeps
 * the applet it shows in the shared field a, and close stops it and disposes every frame, so a
 * test may call close and then show again. The helpers write data files under target, send
 * synthetic events straight to the applet and scan its offscreen image for colours.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class MCURVE5Test
{
    /**
     * Three comma lists separated by spaces; the first list has three entries, which is why tests
     * expect curI 2 after loading and three iDate entries after setBTU.
     */
    static final String BODY="1130130,1130131,1130201 10,12,13 5,6,7";
    MCURVE5 a;

    static void write(String name,String body) throws Exception{
        // Relative to the working directory, which AppletViewer also uses as the code base, so a
        // parameter such as BCD=target/data.txt names this file; the target directory must already
        // exist.
        Files.writeString(Paths.get("target",name),body);
    }
    // Hosts the applet on target/data.txt holding body; later arguments override earlier ones.
    MCURVE5 show(String body,String... more) throws Exception{
        write("data.txt",body);
        List<String> args=new ArrayList<>(Arrays.asList("CAPTION=Test","BC=ffffee","LC=ff0000 0000ff",
                "BCD=target/data.txt","T=A B","U=% %"));
        args.addAll(Arrays.asList(more));
        // Kept in a so that topRow, key, click and close work on the applet shown last.
        return a=AppletViewer.show(args.toArray(new String[0]));
    }
    // first row of the drawn image that holds the colour, or -1
    int topRow(int rgb){
        // The scan goes row by row from the top, so it returns the smallest y; masking off alpha
        // lets an opaque pixel match a plain RGB value such as 0xff0000.
        BufferedImage img=(BufferedImage)a.offScr;
        for(int y=0;y<img.getHeight();y++)
            for(int x=0;x<img.getWidth();x++)
                if((img.getRGB(x,y)&0xffffff)==rgb)return y;
        return -1;
    }
    void key(int code){
        // dispatchEvent delivers the event on the calling thread, so the following assertion sees
        // the applet's response.
        a.dispatchEvent(new KeyEvent(a,KeyEvent.KEY_PRESSED,0,0,code,KeyEvent.CHAR_UNDEFINED));
    }
    void click(int x){
        // Only x changes between clicks; y stays at 100.
        a.dispatchEvent(new MouseEvent(a,MouseEvent.MOUSE_PRESSED,0,InputEvent.BUTTON1_DOWN_MASK,x,100,1,false,MouseEvent.BUTTON1));
    }
    @After
    public void close(){
        // The applet is stopped before its frame is disposed.
        if(a!=null)a.stop();
        for(Frame f:Frame.getFrames())f.dispose();
    }

    @Test
    public void loadsAndDrawsFromBCD() throws Exception{
        show(BODY);
        assertEquals(0,a.err);
        assertEquals(2,a.lin);
        assertEquals(2,a.curI);
        assertTrue(topRow(0xff0000)>=0);
        assertTrue(topRow(0xffffee)>=0);
    }
    @Test
    public void axisStepsRangeAndDigits() throws Exception{
        show(BODY);
        // Data 0 to 13 gives origin 0, step 5 and range 15, with no decimals; with a top of 1.3
        // the step is 0.5 and one decimal is shown; flat data at 0 is widened to origin -1, range
        // 2, step 1.
        a.setBCD("1,2 0,13");
        assertEquals(5,a.incV[0],0);
        assertEquals(0,a.oriV[0],0);
        assertEquals(15,a.ranV[0],0);
        assertEquals(0,a.iDig[0]);
        a.setBCD("1,2 0,1.3");
        assertEquals(0.5,a.incV[0],1e-6);
        assertEquals(1,a.iDig[0]);
        a.setBCD("1,2 0,0");
        assertEquals(-1,a.oriV[0],0);
        assertEquals(2,a.ranV[0],0);
        assertEquals(1,a.incV[0],0);
    }
    @Test
    public void errorCodes() throws Exception{
        show(BODY,"BCD=target/missing.txt");
        assertEquals(12,a.err);
        write("e.txt","1,2 3,4\n");
        a.setBTU("target/e.txt","A","%");
        assertEquals(1,a.err);
        write("e.txt","1 2");
        a.setBTU("target/e.txt","A","%");
        assertEquals(10,a.err);
        a.setBCD("<html>1,2 3,4</html>");
        assertEquals(10,a.err);
    }
    @Test
    public void pendingRetriesUntilLoaded() throws Exception{
        show(BODY);
        Thread t=a.runner;
        // Waiting for the runner to end keeps it from reloading while the pending state is
        // checked.
        a.stop();
        t.join(3000);
        write("p.txt","Pending1\n");
        a.setBTU("target/p.txt","A B","% %");
        assertEquals(111,a.err);
        assertEquals(1000,a.pend);
        write("p.txt",BODY);
        a.start();
        // Polls for up to 50 × 100 ms, that is 5 s, for the restarted runner to load the rewritten
        // file.
        for(int i=0;i<50&&a.err!=0;i++)Thread.sleep(100);
        assertEquals(0,a.err);
        t=a.runner;
        a.stop();
        t.join(3000);
        assertFalse(t.isAlive());
    }
    @Test
    public void keysMoveSelectionWithinBounds() throws Exception{
        show(BODY);
        key(KeyEvent.VK_RIGHT);
        assertEquals(2,a.curI);
        key(KeyEvent.VK_LEFT);
        assertEquals(1,a.curI);
        key(KeyEvent.VK_LEFT);
        key(KeyEvent.VK_LEFT);
        assertEquals(0,a.curI);
        // After a load fails there is nothing to select, so VK_RIGHT leaves curI at 0.
        close();
        show(BODY,"BCD=target/missing.txt");
        key(KeyEvent.VK_RIGHT);
        assertEquals(0,a.curI);
    }
    @Test
    public void clickSelectsPointInsidePlot() throws Exception{
        show(BODY);
        click(a.oriX);
        assertEquals(0,a.curI);
        click(a.oriX+a.ranX+5);
        assertEquals(0,a.curI);
        // One pixel inside the right edge selects the last point, index 2, whereas 5 pixels past
        // the edge leaves curI at 0.
        click(a.oriX+a.ranX-1);
        assertEquals(2,a.curI);
    }
    @Test
    public void pageCallsSetBCDAndSetBTU() throws Exception{
        show(BODY);
        // With the file deleted, setBCD can only succeed by reading the data from its argument;
        // "1,2" gives two iDate entries.
        Files.delete(Paths.get("target","data.txt"));
        a.setBCD("1,2 4,5");
        assertEquals(0,a.err);
        assertEquals(2,a.iDate.length);
        write("b.txt",BODY);
        a.setBTU("target/b.txt","X Y","% %");
        assertEquals(0,a.err);
        assertEquals(3,a.iDate.length);
        assertEquals("X",a.strT[0]);
    }
    @Test
    public void loadScriptReachesWindow() throws Exception{
        PrintStream out=System.out;
        ByteArrayOutputStream buf=new ByteArrayOutputStream();
        // JSObject.eval prints "eval: " followed by the script, so standard output is captured;
        // finally restores it even if show throws.
        System.setOut(new PrintStream(buf,true));
        try {
            show(BODY,"LOAD=chartLoaded()");
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("eval: chartLoaded()"));
    }
    @Test
    public void formatsNumbersAndDates(){
        // Created without a stub or frame; only formatting methods are called.
        MCURVE5 m=new MCURVE5();
        assertEquals("1.24",m.pf(1.235f,2,0));
        assertEquals("-1.24",m.pf(-1.235f,2,0));
        assertEquals("5",m.pf(5f,2,1));
        assertEquals("113/01/02",m.dateStr(1130102));
        assertEquals("12/34",m.dateStr(1234));
        assertEquals("34/56",m.dateStr(123456,0));
        assertEquals("34:56",m.dateStr(123456,1));
    }
    @Test
    public void singleLinePutsPlotLower() throws Exception{
        show(BODY);
        // First row of background colour; with SingleLine=1 it has to move further down.
        int twoColumns=topRow(0xffffee);
        close();
        show(BODY,"SingleLine=1");
        assertTrue(topRow(0xffffee)>twoColumns);
    }
}
