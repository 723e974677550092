package br.com.zalredor.sdcardspeedtester;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int buttonsLayout=0x7f050002;
        public static final int exitButton=0x7f050004;
        public static final int startTestButton=0x7f050003;
        public static final int statusView=0x7f050001;
        public static final int textScroller=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int defaultText=0x7f040004;
        public static final int exitButton_text=0x7f040003;
        public static final int startTestButton_text1=0x7f040001;
        public static final int startTestButton_text2=0x7f040002;
        public static final int txt1=0x7f040005;
        public static final int txt10=0x7f040010;
        public static final int txt11=0x7f040011;
        public static final int txt12=0x7f040012;
        public static final int txt13=0x7f040013;
        public static final int txt2_1=0x7f040006;
        public static final int txt2_2=0x7f040007;
        public static final int txt3_1=0x7f040008;
        public static final int txt3_2=0x7f040009;
        public static final int txt4=0x7f04000a;
        public static final int txt5=0x7f04000b;
        public static final int txt6=0x7f04000c;
        public static final int txt7=0x7f04000d;
        public static final int txt8=0x7f04000e;
        public static final int txt9=0x7f04000f;
    }
}
