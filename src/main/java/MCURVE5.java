/*
 * Draws a line chart of one or more percentage series in an applet, using data fetched over HTTP
 * or passed in from page script. init reads the applet parameters and calls inVal, which splits
 * the text into a date row and up to ten value series, finds their shared minimum and maximum, and
 * rounds them to a vertical scale. bpaint draws everything into the off-screen image through dBuf,
 * and paint only copies that image, so each state change needs bpaint and then repaint. The thread
 * in run repaints once a second and fetches again while the server reports pending data.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

public class MCURVE5 extends Applet implements Runnable
{
    /**
     * iDate holds one integer date per point, and the series are indexed by point in the same
     * order; iDig holds the number of decimals used for axis labels.
     */
    int[] iDate,iDig=new int[10];
    /**
     * One float array per series, up to ten. Each array must have at least iDate.length values,
     * because the scale and drawing loops index it by point.
     */
    float[][] fValue=new float[10][];
    /**
     * Axis origin, total span and grid step. Only index 0 is ever filled or read, so every series
     * shares one scale.
     */
    float[] oriV=new float[10],ranV=new float[10],incV=new float[10];
    /**
     * Left edge and width of the plot in pixels, and the index of the highlighted point.
     */
    int oriX,ranX,curI;
    int nBkColor;
    int[] nLnColor=new int[10];
    String strCaption;
    String[] strT,strU;
    int iDay=0;
    Thread runner=null;

    Graphics dBuf;
    Image offScr;
    
    public void stop(){
        runner=null;
    }
    /**
     * 0 means parsed data. 1 means a newline was read, 2 means the fetch failed, and 10 is added
     * for short or markup input. 111 means pending and 112 means loading; values of 111 and above
     * show the loading text instead of the error text.
     */
    int err;
    String BCD,BT,BU;
    String strIn="";
    /**
     * Number of value series in the last parsed data; bpaint uses it for the legend and the lines.
     */
    int lin;
    boolean singleLine=false;
    /**
     * Milliseconds left before run fetches again while err is 111.
     */
    int pend=0;
    
    public void start(){
        if(runner==null){
            runner=new Thread(this);
            runner.start();
        }
    }
    /**
     * Builds two-digit fields from the hundreds and units of the last four digits, joined by a
     * slash for type 0 and a colon for any other type; for example 930 with type 1 gives "09:30".
     */
    public String dateStr(int date,int type){
        String d="";
        int a=date%10000/100;
        d+=a<10?"0"+a:(""+a);
        d+=type==0?"/":":";
        a=date%100;
        d+=a<10?"0"+a:(""+a);
        return d;
    }
    /**
     * Values of 10000 or more are written as year/month/day, with the month and day padded to two
     * digits; smaller values are written as month/day, so 315 gives "3/15".
     */
    public String dateStr(int date){
        String d="";
        if(date>=10000){
            d+=(date/10000)+"/";
            int a=date%10000/100;
            d+=a<10?"0"+a:(""+a);
            d+="/";
            a=date%100;
            d+=a<10?"0"+a:(""+a);
            return d;
        } else {
            d+=(date/100)+"/";
            int a=date%100;
            d+=a<10?"0"+a:(""+a);
            return d;
        }
    }
    /**
     * Sets err to 112 and draws before parsing, so the loading text is on screen while inVal runs.
     * The given string is then parsed without a download.
     */
    public void setBCD(String data){
        err=112;
        bpaint(dBuf);
        repaint();
        strIn=data;
        inVal(false);
    }
    /**
     * The Left and Right keys move the cursor one point and redraw, stopping at the first and last
     * point; returning true consumes every key.
     */
    public boolean keyDown(Event e,int key){
        if(key==Event.LEFT&&curI>0){
            curI--;
            bpaint(dBuf);
            repaint();
        }
        if(key==Event.RIGHT&&iDate!=null&&curI<iDate.length-1){
            curI++;
            bpaint(dBuf);
            repaint();
        }
        return true;
    }
    String[] parse(String tmp,String key){
        StringTokenizer st=new StringTokenizer(tmp,key);
        String[] str=new String[st.countTokens()];
        for(int i=0;i<str.length;i++)str[i]=st.nextToken();
        return str;
    }
    /**
     * Only copies the buffer. All drawing happens in bpaint.
     */
    public void paint(Graphics g){
        g.drawImage(offScr,0,0,this);
    }
    /**
     * Replaces the data path and the label lists, then downloads again through inVal(true) after
     * first showing the loading text.
     */
    public void setBTU(String BCD,String T,String U){
        err=112;
        bpaint(dBuf);
        repaint();
        this.BCD=BCD;
        BT=T;
        BU=U;
        inVal(true);
    }
    int[] parseI(String tmp,String key){
        StringTokenizer st=new StringTokenizer(tmp,key);
        int[] iVal=new int[st.countTokens()];
        for(int i=0;i<iVal.length;i++)iVal[i]=Integer.parseInt(st.nextToken());
        return iVal;
    }
    /**
     * Overridden so AWT does not clear the applet before paint, which avoids flicker.
     */
    public void update(Graphics g){    	
    	paint(g);
    }
    /**
     * Clears dBuf but draws through g, so it is called with dBuf. After the caption, it returns
     * early with a message whenever err is not 0, so the chart part runs only on parsed data.
     */
    public void bpaint(Graphics g){
        int colW1=0,colW2=0;
        dBuf.setColor(new Color(0xffffff));
        dBuf.fillRect(0,0,this.size().width,this.size().height);
        Font f=new Font("\u9ed1\u9ad4",Font.BOLD,15);
        FontMetrics fm=getFontMetrics(f);
        g.setColor(new Color(0x000000));
        g.setFont(f);
        g.drawString(strCaption,Math.max((this.size().width-fm.stringWidth(strCaption))/2,0),fm.getAscent()+1);
        f=new Font("\u7d30\u660e\u9ad4",Font.PLAIN,12);
        fm=getFontMetrics(f);
        g.setFont(f);
        if(err!=0) {
            g.drawString(err>=111?"\u8b80\u53d6\u6578\u64da\u4e2d":"\u7121\u8cc7\u6599"+err,10,40);
            return;
        }
        // widest axis label, in characters
        int pRan=0;
        // Axis labels get the longest of the minimum and maximum label widths plus one character,
        // each as wide as "8"; the plot width ranX is whatever remains.
        for(int i=0;i<1;i++){
            int n1=pf(oriV[i],iDig[i],0).length(),n2=pf(oriV[i]+ranV[i],iDig[i],0).length();
            if(n1<n2)n1=n2;
            if(n1+1>pRan)pRan=n1+1;
        }
        pRan*=fm.stringWidth("8");
        oriX=8;
        ranX=this.size().width-20-pRan;
        int[] yVal=new int[1],yRan=new int[1];
        int h0=0;
        int h1=0;
        // The legend takes one 20-pixel row per two series in two-column mode, and one row per
        // series in single-line mode, where header rows also sit above the plot.
        if(!singleLine){
            for(int i=0;i<lin;i++)if(i%2==0)h1+=20;
            h0=20;
        } else {
            h1=lin*20;
            h0=(strCaption.length()>0?3:2)*20;
        }
        yVal[0]=this.size().height-h1-10;
        yRan[0]=this.size().height-h1-h0-10;
        for(int i=0;i<1;i++){
            g.setColor(new Color(0x666666));
            g.fillRect(oriX+6,yVal[i]+1,ranX-3,3);
            g.fillRect(oriX+ranX,yVal[i]-yRan[i]+6,3,yRan[i]-2);
            g.setColor(new Color(nBkColor));
            g.fillRect(oriX,yVal[i]-yRan[i],ranX,yRan[i]);
            // month separators, at least 12 points apart
            int prevMonth=iDate[0]%10000/100;
            // j starts at -12 so the first month change always draws. Later separators are drawn
            // only when at least 12 points have passed since the last one, and a year label is
            // added in January.
            for(int j=-12,ih=1;ih<iDate.length;ih++){
                int month=iDate[ih]%10000/100;
                if(prevMonth!=month){
                    prevMonth=month;
                    if(ih-j>11){
                        j=ih;
                        g.setColor(new Color(0xa1c2d4));
                        // Point ih is centred in the ih-th of iDate.length equal slots: oriX +
                        // (2*ih+1)*ranX/(2*n).
                        g.fillRect(oriX+(ih*2+1)*ranX/(2*iDate.length),yVal[i]-yRan[i]+1,1,yRan[i]);
                        if(month==1) {
                            int year=iDate[ih]/10000;
                            g.drawString(year+"",oriX+(ih*2+1)*ranX/(2*iDate.length)+1,yVal[i]-fm.getHeight()-1);
                        }
                        g.drawString(month+"",oriX+(ih*2+1)*ranX/(2*iDate.length)+1,yVal[i]-1);
                    }
                }
            }
            g.setColor(new Color(0x91b9da));
            g.fillRect(oriX+(curI*2+1)*ranX/(2*iDate.length),yVal[i]-yRan[i]+1,2,yRan[i]);
        }
        g.setColor(new Color(0x000000));
        String s=dateStr(iDate[0])+"~"+dateStr(iDate[iDate.length-1]);
        int nx,ny;
        ny=fm.getAscent()+1;
        if(singleLine){
            nx=20;
            ny+=strCaption.length()>0?20:0;
        } else {
            nx=oriX+ranX-fm.stringWidth(s)-6;
        }
        g.drawString(s,nx,ny);
        // Finds the widest label among even-indexed series and among odd ones, plus 5 pixels, so
        // the values in each column line up.
        for(int i=0;i<lin;i++){
            int n;
            if(i%2==0) n=colW1;
            else n=colW2;
            if(n<fm.stringWidth(strT[i])+5){
                n=fm.stringWidth(strT[i])+5;
            }
            if(i%2==0)colW1=n;
            else colW2=n;
        }
        int ny2=yVal[0];
        ny2+=fm.getAscent()+10;
        for(int i=0;i<lin;i++){
            int colW=colW1;
            int dx=0;
            // In two-column mode odd series go to the right half and the row advances after each
            // odd one; in single-line mode every series gets its own row.
            if(!singleLine&&i%2!=0){
                colW=colW2;
                dx=ranX/2;
            }
            nx=oriX+10+dx;
            g.setColor(new Color(nLnColor[i]));
            g.drawString(strT[i],nx,ny2);
            g.drawString("("+pf(fValue[i][curI],2,0)+"%)",nx+colW+5,ny2);
            if(singleLine||i%2!=0)ny2+=18;
        }
        g.setColor(new Color(0x000000));
        s="Date:"+dateStr(iDate[curI]);
        nx=20;
        ny=fm.getAscent()+1;
        if(singleLine)ny+=strCaption.length()>0?40:20;
        g.drawString(s,nx,ny);
        // Draws (ranV/incV)+1 grid lines; for a range of -5 to 15 with step 5 that is 5 lines, at
        // -5, 0, 5, 10 and 15. A value v maps to yVal - (v-oriV)*yRan/ranV.
        for(int i=0;i<(int)(ranV[0]/incV[0]+1.5);i++){
            float gridV=oriV[0]+incV[0]*i;
            int y0=(int)(yVal[0]-(gridV-oriV[0])*yRan[0]/ranV[0]);
            String str=pf(gridV,iDig[0],0)+"%";
            g.setColor(new Color(0xc3007d));
            g.drawString(str,oriX+ranX+6,y0+3);
            g.setColor(new Color(0x999999));
            g.drawLine(oriX,y0,oriX+ranX-1,y0);
        }
        // Series are drawn from last to first, so series 0 ends up on top.
        for(int j=lin-1;j>=0;j--){
            int x0=oriX+ranX/(2*iDate.length);
            int y0=(int)(yVal[0]-(fValue[j][0]-oriV[0])*yRan[0]/ranV[0]);
            g.setColor(new Color(nLnColor[j]));
            for(int i=1;i<iDate.length;i++){
                int x1=oriX+(i*2+1)*ranX/(2*iDate.length);
                int y1=(int)(yVal[0]-(fValue[j][i]-oriV[0])*yRan[0]/ranV[0]);
                g.drawLine(x0,y0,x1,y1);
                x0=x1;
                y0=y1;
            }
        }
    }
    private void notifyLoaded() {
        JSObject window;
    	// Runs the page script given in the LOAD parameter, if there is one; any exception is
    	// ignored.
    	if (getParameter("LOAD")!=null) try {
    		window=JSObject.getWindow(this);
    	    window.eval(getParameter("LOAD"));	
    	} catch (Exception e) { }
    }
    public boolean mouseDown(Event e,int x,int y){
        if(err==0)
            if(x>=oriX&&x<oriX+ranX){
                // Maps the click to its slot; for example, with 50 points, ranX 400 and x-oriX
                // 123, 123*50/400 gives index 15. The test x<oriX+ranX keeps the result below
                // iDate.length.
                curI=(x-oriX)*iDate.length/ranX;
                bpaint(dBuf);
                repaint();
            }
        return true;
    }
    float[] parseF(String s,String t){
        StringTokenizer st=new StringTokenizer(s,t);
        float[] fVal=new float[st.countTokens()];
        for(int i=0;i<fVal.length;i++)fVal[i]=Float.parseFloat(st.nextToken());
        return fVal;
    }
    // formats x_ with d decimals, rounding half away from zero
    public String pf(float x_,int d,int m){
        String s;
        // Whole values skip rounding: m not 0 returns them as integers, otherwise zeros are added
        // so the cut below works.
        if(x_-(long)x_==0){
            if(m!=0)return ""+(int)x_;
            s=(long)x_+".000000";
        } else {
            // Adds half a unit of the last kept decimal, then cuts the string; for example, 2.346
            // with d 2 becomes 2.351, shown as "2.35".
            float a=(float)((x_<0?-5:5)/(Math.pow(10,d+1)));
            s=Float.toString(x_+a)+"000000";
        }
        if(d==0)return s.substring(0,s.indexOf('.'));
        else return s.substring(0,s.indexOf('.')+d+1);
    }
    public void run(){
        Thread thisThread=Thread.currentThread();
        // Loops until stop or start replaces runner, so an old thread ends on its own.
        while(runner==thisThread){
            if(err==111){
                pend-=1000;
                // With "Pending5", pend starts at 5000 and goes below zero on the sixth tick,
                // about six seconds later.
                if(pend<0)inVal(true);
            }                
            repaint();
            try{
                Thread.sleep(1000);
            } catch (InterruptedException e){
            	
            }
        }
    }
    public void init(){
        setBackground(new Color(0xffffff));
        offScr=createImage(this.size().width,this.size().height);
        dBuf=offScr.getGraphics();         
        strCaption=getParameter("CAPTION");
        String s=getParameter("SingleLine");
        if(s!=null&&s.length()>0)singleLine=Integer.parseInt(s)!=0;
        // BC and each space-separated LC entry are hex RGB values. There is room for ten line
        // colours.
        nBkColor=Integer.parseInt(getParameter("BC"),16);
        String[] strNum=parse(getParameter("LC")," ");
        for(int i=0,j=strNum.length;i<j;i++)nLnColor[i]=Integer.parseInt(strNum[i],16);
        BCD=getParameter("BCD");
        BT=getParameter("T");
        BU=getParameter("U");
        if(BCD!=null)inVal(true);
        notifyLoaded();
    }
    /**
     * err is reset here, and inVal ends with bpaint, so callers only need to call repaint.
     * fetch=false parses strIn as it stands.
     */
    public void inVal(boolean fetch){
        err=0;
        if(fetch){
            strIn="";
            try {
                URL url=new URL(getCodeBase(),BCD);
                URLConnection urlc=url.openConnection();
                urlc.setUseCaches(false);
                try(InputStream is=urlc.getInputStream()){
                    int c;
                    // Each byte becomes one char with no charset decoding. Reading stops at the
                    // first '<', and any newline sets err to 1.
                    while((c=is.read())!=-1){
                        if(c=='\n')err=1;
                        if(c=='<')break;
                        strIn+=(char)c;
                    }
                }
            } catch (Exception e){
                err=2;
            }
        }
        strIn=strIn.trim();
        if(strIn.length()<5)err+=10;
        if(err==0&&strIn.substring(0,1).compareTo("<")==0)err+=10;
        strT=parse(BT," ");
        strU=parse(BU," ");
        
        // server asks to retry after the given number of seconds
        if(err==1&&strIn.startsWith("Pending")){
            err=111;
            pend=Integer.parseInt(strIn.substring(7))*1000;
        }
        if(err==0){
            // The first space-separated token holds the comma-separated dates, and each further
            // token is one series.
            StringTokenizer st=new StringTokenizer(strIn," ");
            iDate=parseI(st.nextToken(),",");
            lin=st.countTokens();
            for(int i=0;i<lin;i++) fValue[i]=parseF(st.nextToken(),",");
            float[] rs=new float[1],re=new float[1];
            rs[0]=fValue[0][0];
            re[0]=fValue[0][0];
            for(int i=0;i<lin;i++)
                for(int j=0;j<iDate.length;j++){
                    if(fValue[i][j]<rs[0])
                        rs[0]=fValue[i][j];
                    if(fValue[i][j]>re[0])
                        re[0]=fValue[i][j];
                }
            // pick a 1/2/5 step and round the range out to it
            for(int index=0;index<1;index++){
                // Aims for about six steps and rounds the step to 1, 2 or 5 times a power of ten.
                // For example, -3 to 15 gives a raw step of 3, which becomes 5; the range then
                // widens to -5..15. A flat range takes 1% of its value, and all zeros give -1..1
                // with step 1.
                incV[index]=(re[index]-rs[index])/6;
                if(incV[index]==0){
                    if(re[index]==0){
                        rs[index]=-1;
                        incV[index]=1;
                        re[index]=1;
                    }                    else incV[index]=re[index]/100;
                }
                float b=(float)(Math.log(incV[index])/Math.log(10));
                int a=(int)Math.floor(b);
                b-=a;
                if(b==0)incV[index]=1;
                else if(b<Math.log(2)/Math.log(10))incV[index]=2;
                else if(b<Math.log(5)/Math.log(10))incV[index]=5;
                else{
                    incV[index]=1;
                    a++;
                }
                // A power-of-ten exponent below zero sets the number of decimals; a step of 0.2
                // gives one.
                iDig[index]=a<0?-a:0;
                incV[index]*=Math.pow(10,a);
                rs[index]=(float)(Math.floor(rs[index]/incV[index])*incV[index]);
                re[index]=(float)(Math.ceil(re[index]/incV[index])*incV[index]);
                ranV[index]=re[index]-rs[index];
                oriV[index]=rs[index];
            }
            // The cursor starts on the newest point.
            curI=iDate.length-1;
        }
        bpaint(dBuf);
    }
}
