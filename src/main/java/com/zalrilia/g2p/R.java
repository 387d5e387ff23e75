package com.zalrilia.g2p;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800f8;

    public static int node_modules_reactnativephonenumberinput_node_modules_reactnativecountrypickermodal_lib_assets_images_close = 0x7f08018a;

    public static int node_modules_reactnativephonenumberinput_node_modules_reactnativecountrypickermodal_lib_assets_images_closeios = 0x7f08018b;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08018c;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08018d;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08018e;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08018f;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080190;

    public static int src_assets_arrow = 0x7f0801a3;

    public static int src_assets_basicicon = 0x7f0801a4;

    public static int src_assets_blockicon = 0x7f0801a5;

    public static int src_assets_camera2 = 0x7f0801a6;

    public static int src_assets_cameraicon = 0x7f0801a7;

    public static int src_assets_contact = 0x7f0801a8;

    public static int src_assets_cross = 0x7f0801a9;

    public static int src_assets_default_icon = 0x7f0801aa;

    public static int src_assets_defaultprofile = 0x7f0801ab;

    public static int src_assets_deleteicon = 0x7f0801ac;

    public static int src_assets_deletepost = 0x7f0801ad;

    public static int src_assets_directionleft = 0x7f0801ae;

    public static int src_assets_edit = 0x7f0801af;

    public static int src_assets_emailicon = 0x7f0801b0;

    public static int src_assets_familyicon = 0x7f0801b1;

    public static int src_assets_flags_brazil = 0x7f0801b2;

    public static int src_assets_flags_france = 0x7f0801b3;

    public static int src_assets_flags_germany = 0x7f0801b4;

    public static int src_assets_flags_italy = 0x7f0801b5;

    public static int src_assets_flags_spain = 0x7f0801b6;

    public static int src_assets_flags_united = 0x7f0801b7;

    public static int src_assets_football = 0x7f0801b8;

    public static int src_assets_footballboys = 0x7f0801b9;

    public static int src_assets_gallery = 0x7f0801ba;

    public static int src_assets_identitycardicon = 0x7f0801bb;

    public static int src_assets_images_image1 = 0x7f0801bc;

    public static int src_assets_images_image10 = 0x7f0801bd;

    public static int src_assets_images_image11 = 0x7f0801be;

    public static int src_assets_images_image12 = 0x7f0801bf;

    public static int src_assets_images_image13 = 0x7f0801c0;

    public static int src_assets_images_image14 = 0x7f0801c1;

    public static int src_assets_images_image15 = 0x7f0801c2;

    public static int src_assets_images_image16 = 0x7f0801c3;

    public static int src_assets_images_image17 = 0x7f0801c4;

    public static int src_assets_images_image18 = 0x7f0801c5;

    public static int src_assets_images_image19 = 0x7f0801c6;

    public static int src_assets_images_image2 = 0x7f0801c7;

    public static int src_assets_images_image20 = 0x7f0801c8;

    public static int src_assets_images_image21 = 0x7f0801c9;

    public static int src_assets_images_image22 = 0x7f0801ca;

    public static int src_assets_images_image23 = 0x7f0801cb;

    public static int src_assets_images_image24 = 0x7f0801cc;

    public static int src_assets_images_image25 = 0x7f0801cd;

    public static int src_assets_images_image26 = 0x7f0801ce;

    public static int src_assets_images_image27 = 0x7f0801cf;

    public static int src_assets_images_image28 = 0x7f0801d0;

    public static int src_assets_images_image29 = 0x7f0801d1;

    public static int src_assets_images_image3 = 0x7f0801d2;

    public static int src_assets_images_image30 = 0x7f0801d3;

    public static int src_assets_images_image4 = 0x7f0801d4;

    public static int src_assets_images_image5 = 0x7f0801d5;

    public static int src_assets_images_image6 = 0x7f0801d6;

    public static int src_assets_images_image7 = 0x7f0801d7;

    public static int src_assets_images_image8 = 0x7f0801d8;

    public static int src_assets_images_image9 = 0x7f0801d9;

    public static int src_assets_information = 0x7f0801da;

    public static int src_assets_kyc = 0x7f0801db;

    public static int src_assets_kycverifyicon = 0x7f0801dc;

    public static int src_assets_leonardo = 0x7f0801dd;

    public static int src_assets_link = 0x7f0801de;

    public static int src_assets_logout = 0x7f0801df;

    public static int src_assets_lutinxg2pgreen = 0x7f0801e0;

    public static int src_assets_lutinxg2picon = 0x7f0801e1;

    public static int src_assets_lutinxg2pmoonicon = 0x7f0801e2;

    public static int src_assets_lutnixg2pyellow = 0x7f0801e3;

    public static int src_assets_notification = 0x7f0801e4;

    public static int src_assets_notificationplain = 0x7f0801e5;

    public static int src_assets_notifications = 0x7f0801e6;

    public static int src_assets_parentaccounticon = 0x7f0801e7;

    public static int src_assets_passporticon = 0x7f0801e8;

    public static int src_assets_pauseicon = 0x7f0801e9;

    public static int src_assets_privacy = 0x7f0801ea;

    public static int src_assets_proicon = 0x7f0801eb;

    public static int src_assets_scout = 0x7f0801ec;

    public static int src_assets_search = 0x7f0801ed;

    public static int src_assets_searchicon = 0x7f0801ee;

    public static int src_assets_subscription = 0x7f0801ef;

    public static int src_assets_textinputicon = 0x7f0801f0;

    public static int src_assets_visa = 0x7f0801f1;

    public static int src_assets_whatsapp = 0x7f0801f2;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0047;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;

    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f13001d;

    public static int gcm_defaultSenderId = 0x7f1300b4;

    public static int google_api_key = 0x7f1300b5;

    public static int google_app_id = 0x7f1300b6;

    public static int google_crash_reporting_api_key = 0x7f1300b7;

    public static int google_storage_bucket = 0x7f1300b8;

    public static int project_id = 0x7f130136;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;

    private style() {}
  }
}
