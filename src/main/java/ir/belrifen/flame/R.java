package ir.belrifen.flame;

public final class R {
  private R() {}
  public static final class color {
    public static int ic_bg = 0x7f040016;
    private color() {}
  }
  public static final class drawable {
    public static int ic_flame = 0x7f060070;
    public static int ic_launcher_background = 0x7f060071;
    public static int ic_launcher_foreground = 0x7f060072;
    public static int ic_launcher_monochrome = 0x7f060073;
    public static int ic_logo = 0x7f060074;
    public static int ic_logo_mark = 0x7f060075;
    public static int ic_mic = 0x7f060076;
    public static int ic_mic_off = 0x7f060077;
    public static int pci_board = 0x7f060085;
    public static int pci_bolt = 0x7f060086;
    public static int pci_bulb = 0x7f060087;
    public static int pci_cam = 0x7f060088;
    public static int pci_cam_off = 0x7f060089;
    public static int pci_chart = 0x7f06008a;
    public static int pci_chat = 0x7f06008b;
    public static int pci_clip = 0x7f06008c;
    public static int pci_close = 0x7f06008d;
    public static int pci_copy = 0x7f06008e;
    public static int pci_download = 0x7f06008f;
    public static int pci_emoji = 0x7f060090;
    public static int pci_eraser = 0x7f060091;
    public static int pci_expand = 0x7f060092;
    public static int pci_eye = 0x7f060093;
    public static int pci_file = 0x7f060094;
    public static int pci_folder = 0x7f060095;
    public static int pci_folder_up = 0x7f060096;
    public static int pci_hand = 0x7f060097;
    public static int pci_headphones = 0x7f060098;
    public static int pci_home = 0x7f060099;
    public static int pci_image = 0x7f06009a;
    public static int pci_join = 0x7f06009b;
    public static int pci_key = 0x7f06009c;
    public static int pci_leave = 0x7f06009d;
    public static int pci_live = 0x7f06009e;
    public static int pci_lock = 0x7f06009f;
    public static int pci_mic = 0x7f0600a0;
    public static int pci_mic_off = 0x7f0600a1;
    public static int pci_minus = 0x7f0600a2;
    public static int pci_music = 0x7f0600a3;
    public static int pci_next = 0x7f0600a4;
    public static int pci_paste = 0x7f0600a5;
    public static int pci_pdf = 0x7f0600a6;
    public static int pci_pen = 0x7f0600a7;
    public static int pci_people = 0x7f0600a8;
    public static int pci_plus = 0x7f0600a9;
    public static int pci_prev = 0x7f0600aa;
    public static int pci_refresh = 0x7f0600ab;
    public static int pci_save = 0x7f0600ac;
    public static int pci_screen = 0x7f0600ad;
    public static int pci_server = 0x7f0600ae;
    public static int pci_shield = 0x7f0600af;
    public static int pci_signal = 0x7f0600b0;
    public static int pci_terminal = 0x7f0600b1;
    public static int pci_tools = 0x7f0600b2;
    public static int pci_trash = 0x7f0600b3;
    public static int pci_undo = 0x7f0600b4;
    public static int pci_upload = 0x7f0600b5;
    public static int pci_video = 0x7f0600b6;
    public static int widget_bg = 0x7f0600b7;
    public static int widget_srv_bar = 0x7f0600b8;
    private drawable() {}
  }
  public static final class font {
    public static int vazirmatn_bold = 0x7f070001;
    public static int vazirmatn_regular = 0x7f070002;
    private font() {}
  }
  public static final class id {
    public static int srv_bars = 0x7f080086;
    public static int srv_cpu_bar = 0x7f080087;
    public static int srv_cpu_val = 0x7f080088;
    public static int srv_disk_bar = 0x7f080089;
    public static int srv_disk_val = 0x7f08008a;
    public static int srv_ram_bar = 0x7f08008b;
    public static int srv_ram_val = 0x7f08008c;
    public static int srv_refresh = 0x7f08008d;
    public static int srv_root = 0x7f08008e;
    public static int srv_status = 0x7f08008f;
    public static int srv_title = 0x7f080090;
    public static int today_cap = 0x7f0800a6;
    public static int today_root = 0x7f0800a7;
    public static int today_sub = 0x7f0800a8;
    public static int today_title = 0x7f0800a9;
    public static int widget_img = 0x7f0800af;
    public static int widget_root = 0x7f0800b0;
    public static int widget_sub = 0x7f0800b1;
    public static int widget_title = 0x7f0800b2;
    private id() {}
  }
  public static final class layout {
    public static int widget_flame = 0x7f0a001c;
    public static int widget_server = 0x7f0a001d;
    public static int widget_today = 0x7f0a001e;
    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name = 0x7f0d0001;
    public static int wallpaper_desc = 0x7f0d0050;
    public static int wallpaper_name = 0x7f0d0051;
    public static int widget_flame_desc = 0x7f0d0052;
    public static int widget_server_desc = 0x7f0d0053;
    public static int widget_server_label = 0x7f0d0054;
    public static int widget_today_desc = 0x7f0d0055;
    public static int widget_today_label = 0x7f0d0056;
    private string() {}
  }
  public static final class xml {
    public static int file_paths = 0x7f100000;
    public static int flame_wallpaper = 0x7f100001;
    public static int flame_widget_info = 0x7f100002;
    public static int server_widget_info = 0x7f100003;
    public static int today_widget_info = 0x7f100004;
    private xml() {}
  }
}
