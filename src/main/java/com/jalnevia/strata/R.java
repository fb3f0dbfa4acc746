package com.jalnevia.strata;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int gl_fade_through_in = 2130837533;

        public static int gl_fade_through_out = 2130837534;

        public static int gl_hold = 2130837535;

        public static int gl_rise_in = 2130837536;

        public static int gl_sink_out = 2130837537;
    }

    public static final class color {
        private color() {}

        public static int gl_ic_launcher_gallery_background = 2131099761;

        public static int ic_launcher_background = 2131099764;

        public static int icon_archive = 2131099765;

        public static int icon_file = 2131099766;

        public static int icon_folder = 2131099767;

        public static int icon_image = 2131099768;

        public static int icon_media = 2131099769;

        public static int icon_pdf = 2131099770;

        public static int icon_text = 2131099771;

        public static int md_background = 2131100368;

        public static int md_error = 2131100369;

        public static int md_error_container = 2131100370;

        public static int md_inverse_on_surface = 2131100371;

        public static int md_inverse_surface = 2131100372;

        public static int md_on_background = 2131100373;

        public static int md_on_error = 2131100374;

        public static int md_on_error_container = 2131100375;

        public static int md_on_primary = 2131100376;

        public static int md_on_primary_container = 2131100377;

        public static int md_on_secondary = 2131100378;

        public static int md_on_secondary_container = 2131100379;

        public static int md_on_surface = 2131100380;

        public static int md_on_surface_variant = 2131100381;

        public static int md_on_tertiary = 2131100382;

        public static int md_on_tertiary_container = 2131100383;

        public static int md_outline = 2131100384;

        public static int md_outline_variant = 2131100385;

        public static int md_primary = 2131100386;

        public static int md_primary_container = 2131100387;

        public static int md_secondary = 2131100388;

        public static int md_secondary_container = 2131100389;

        public static int md_surface = 2131100390;

        public static int md_surface_container = 2131100391;

        public static int md_surface_container_high = 2131100392;

        public static int md_surface_container_highest = 2131100393;

        public static int md_surface_container_low = 2131100394;

        public static int md_surface_container_lowest = 2131100395;

        public static int md_surface_variant = 2131100396;

        public static int md_tertiary = 2131100397;

        public static int md_tertiary_container = 2131100398;

        public static int state_active = 2131100471;

        public static int state_dead = 2131100472;

        public static int state_warn = 2131100473;

        public static int strata_accent = 2131100474;

        public static int strata_accent_danger = 2131100475;

        public static int strata_bg_end = 2131100476;

        public static int strata_bg_start = 2131100477;

        public static int strata_card_bg = 2131100478;

        public static int strata_card_border = 2131100479;

        public static int strata_chip_bg = 2131100480;

        public static int strata_primary = 2131100481;

        public static int strata_primary_pressed = 2131100482;

        public static int strata_text_muted = 2131100483;

        public static int strata_text_primary = 2131100484;

        public static int strata_text_secondary = 2131100485;
    }

    public static final class dimen {
        private dimen() {}

        public static int platform_tabletop_gap = 2131166008;
    }

    public static final class drawable {
        private drawable() {}

        public static int al_ic_albums = 2131230847;

        public static int bg_avatar = 2131230850;

        public static int bg_cyber_gradient = 2131230851;

        public static int bg_icon_tile = 2131230852;

        public static int bg_link_result = 2131230853;

        public static int bg_note = 2131230854;

        public static int bg_pill = 2131230855;

        public static int bg_sheet = 2131230856;

        public static int bg_sheet_handle = 2131230857;

        public static int bg_widget = 2131230858;

        public static int btn_cyber_action = 2131230863;

        public static int card_glass_bg = 2131230868;

        public static int chip_status_bg = 2131230869;

        public static int ed_bg_filter = 2131230894;

        public static int ed_ic_auto = 2131230895;

        public static int ed_ic_compare = 2131230896;

        public static int ed_ic_flip = 2131230897;

        public static int ed_ic_rotate = 2131230898;

        public static int ed_ic_undo = 2131230899;

        public static int gl_ic_cloud = 2131230981;

        public static int gl_ic_launcher_gallery_bg = 2131230982;

        public static int gl_ic_launcher_gallery_foreground = 2131230983;

        public static int gl_ic_launcher_gallery_monochrome = 2131230984;

        public static int ic_account = 2131230987;

        public static int ic_arrow_back = 2131230988;

        public static int ic_backup = 2131230990;

        public static int ic_backup_widget = 2131230991;

        public static int ic_check_circle = 2131230998;

        public static int ic_close = 2131231001;

        public static int ic_cloud = 2131231002;

        public static int ic_copy = 2131231003;

        public static int ic_dash_devices = 2131231004;

        public static int ic_dash_health_ok = 2131231005;

        public static int ic_dash_history = 2131231006;

        public static int ic_dash_message = 2131231007;

        public static int ic_dash_phone_backup = 2131231008;

        public static int ic_dash_warning = 2131231009;

        public static int ic_delete_forever = 2131231010;

        public static int ic_download = 2131231011;

        public static int ic_edit = 2131231012;

        public static int ic_file = 2131231013;

        public static int ic_file_archive = 2131231014;

        public static int ic_file_image = 2131231015;

        public static int ic_file_media = 2131231016;

        public static int ic_file_pdf = 2131231017;

        public static int ic_file_text = 2131231018;

        public static int ic_folder = 2131231019;

        public static int ic_folder_shared = 2131231020;

        public static int ic_info = 2131231021;

        public static int ic_launcher_bg = 2131231023;

        public static int ic_launcher_foreground = 2131231024;

        public static int ic_launcher_monochrome = 2131231025;

        public static int ic_link = 2131231026;

        public static int ic_lock = 2131231027;

        public static int ic_logout = 2131231028;

        public static int ic_more_vert = 2131231032;

        public static int ic_new_folder = 2131231037;

        public static int ic_open_in_new = 2131231038;

        public static int ic_people = 2131231039;

        public static int ic_refresh = 2131231040;

        public static int ic_restore = 2131231041;

        public static int ic_schedule = 2131231042;

        public static int ic_search = 2131231043;

        public static int ic_settings = 2131231045;

        public static int ic_share = 2131231046;

        public static int ic_shield = 2131231047;

        public static int ic_shortcut_backup = 2131231048;

        public static int ic_shortcut_search = 2131231049;

        public static int ic_shortcut_upload = 2131231050;

        public static int ic_storage = 2131231051;

        public static int ic_strata = 2131231052;

        public static int ic_trash = 2131231053;

        public static int ic_update = 2131231054;

        public static int ic_upload = 2131231055;

        public static int ic_visibility = 2131231056;

        public static int org_ic_organize = 2131231129;

        public static int v14_bg_label_pill = 2131231133;

        public static int v14_bg_scrim_pill = 2131231134;

        public static int v14_ic_photos = 2131231135;

        public static int v14_ic_star = 2131231136;

        public static int vw_bg_bar_scrim = 2131231137;

        public static int vw_bg_bar_scrim_bottom = 2131231138;

        public static int vw_ic_keep = 2131231139;

        public static int vw_ic_play = 2131231140;

        public static int vw_ic_subject = 2131231141;
    }

    public static final class id {
        private id() {}

        public static int accessChips = 2131361807;

        public static int action = 2131361841;

        public static int actionDelete = 2131361843;

        public static int actionDownload = 2131361846;

        public static int actionOffline = 2131361847;

        public static int actionOfflineRemove = 2131361848;

        public static int actionOpen = 2131361849;

        public static int actionOrganize = 2131361850;

        public static int actionPreview = 2131361851;

        public static int actionRename = 2131361852;

        public static int actionRestore = 2131361853;

        public static int actionShare = 2131361854;

        public static int actionTrash = 2131361855;

        public static int actionVersions = 2131361857;

        public static int addDestination = 2131361878;

        public static int alAlbumEmpty = 2131361882;

        public static int alAllow = 2131361883;

        public static int alCount = 2131361884;

        public static int alCover = 2131361885;

        public static int alEmpty = 2131361886;

        public static int alEmptyText = 2131361887;

        public static int alGrid = 2131361888;

        public static int alList = 2131361889;

        public static int alMenuCopyToStrata = 2131361890;

        public static int alName = 2131361891;

        public static int appBar = 2131361904;

        public static int applyButton = 2131361905;

        public static int artifactText = 2131361907;

        public static int autoUpdatesSwitch = 2131361914;

        public static int avatar = 2131361915;

        public static int backupAll = 2131361916;

        public static int backupInput = 2131361917;

        public static int battery = 2131361920;

        public static int bootstrapVaultButton = 2131361925;

        public static int breadcrumbScroll = 2131361932;

        public static int breadcrumbs = 2131361933;

        public static int busy = 2131361934;

        public static int busyPane = 2131361935;

        public static int busyProgress = 2131361936;

        public static int busyText = 2131361937;

        public static int changeBy = 2131361952;

        public static int changeCheck = 2131361953;

        public static int changeIcon = 2131361954;

        public static int changeSubtitle = 2131361955;

        public static int changeTitle = 2131361956;

        public static int check = 2131361957;

        public static int cloud = 2131361967;

        public static int collapsingHeader = 2131361969;

        public static int copies = 2131361979;

        public static int copyButton = 2131361980;

        public static int copyNewButton = 2131361981;

        public static int count = 2131361983;

        public static int createLinkButton = 2131361986;

        public static int dashAllowPhotos = 2131361992;

        public static int dashCategories = 2131361993;

        public static int dashCategoriesTitle = 2131361994;

        public static int dashDevices = 2131361995;

        public static int dashDevicesTitle = 2131361996;

        public static int dashEmptyTrash = 2131361997;

        public static int dashHeader = 2131361998;

        public static int dashHealthDetail = 2131361999;

        public static int dashHealthIcon = 2131362000;

        public static int dashHealthTitle = 2131362001;

        public static int dashNext = 2131362002;

        public static int dashPartialBanner = 2131362003;

        public static int dashProgress = 2131362004;

        public static int dashProgressText = 2131362005;

        public static int dashQuota = 2131362006;

        public static int dashQuotaBar = 2131362007;

        public static int dashQuotaLegend = 2131362008;

        public static int dashQuotaText = 2131362009;

        public static int dashUpgrade = 2131362010;

        public static int destinationSettingsContent = 2131362023;

        public static int destinationSettingsScroll = 2131362024;

        public static int destinations = 2131362025;

        public static int detailText = 2131362026;

        public static int devices = 2131362027;

        public static int displayName = 2131362036;

        public static int duration = 2131362046;

        public static int edAdjust = 2131362051;

        public static int edAdjustLabel = 2131362052;

        public static int edAdjustments = 2131362053;

        public static int edAspects = 2131362054;

        public static int edAuto = 2131362055;

        public static int edBrush = 2131362056;

        public static int edBrushRow = 2131362057;

        public static int edBrushSize = 2131362058;

        public static int edCanvas = 2131362059;

        public static int edCompare = 2131362060;

        public static int edCrop = 2131362061;

        public static int edEraseBrush = 2131362062;

        public static int edEraseHint = 2131362063;

        public static int edEraseModes = 2131362064;

        public static int edEraseTap = 2131362065;

        public static int edFilterImage = 2131362066;

        public static int edFilterName = 2131362067;

        public static int edFilters = 2131362068;

        public static int edFlip = 2131362069;

        public static int edMenuRevert = 2131362070;

        public static int edMenuSave = 2131362071;

        public static int edMenuUndo = 2131362072;

        public static int edPanelAdjust = 2131362073;

        public static int edPanelCrop = 2131362074;

        public static int edPanelErase = 2131362075;

        public static int edPanelFilters = 2131362076;

        public static int edPanelScriber = 2131362077;

        public static int edPanels = 2131362078;

        public static int edPreview = 2131362079;

        public static int edProgress = 2131362080;

        public static int edRoot = 2131362081;

        public static int edRotate = 2131362082;

        public static int edScriberAsk = 2131362083;

        public static int edScriberInput = 2131362084;

        public static int edScriberStatus = 2131362085;

        public static int edStage = 2131362086;

        public static int edStraighten = 2131362087;

        public static int edStraightenLabel = 2131362088;

        public static int edToolAdjust = 2131362089;

        public static int edToolCrop = 2131362090;

        public static int edToolErase = 2131362091;

        public static int edToolFilters = 2131362092;

        public static int edToolScriber = 2131362093;

        public static int edToolbar = 2131362094;

        public static int edTools = 2131362095;

        public static int edWorking = 2131362096;

        public static int edWorkingText = 2131362097;

        public static int emptyBody = 2131362103;

        public static int emptyIcon = 2131362104;

        public static int emptyState = 2131362105;

        public static int emptyTitle = 2131362106;

        public static int encryptSwitch = 2131362107;

        public static int encryption = 2131362108;

        public static int eventBanner = 2131362114;

        public static int eventKeep = 2131362115;

        public static int eventRestore = 2131362116;

        public static int eventText = 2131362117;

        public static int existingGrants = 2131362118;

        public static int existingLinks = 2131362119;

        public static int expiryChips = 2131362172;

        public static int fastScrollLabel = 2131362174;

        public static int fastScroller = 2131362175;

        public static int favorite = 2131362176;

        public static int filterActive = 2131362181;

        public static int filterAll = 2131362182;

        public static int filterInactive = 2131362183;

        public static int filterScroll = 2131362184;

        public static int filters = 2131362185;

        public static int folderNote = 2131362201;

        public static int freeUp = 2131362204;

        public static int galleryContainer = 2131362207;

        public static int glMenuAccount = 2131362210;

        public static int glMenuKeepAll = 2131362211;

        public static int glMenuSettings = 2131362212;

        public static int glMenuStrataSettings = 2131362213;

        public static int glTabAlbums = 2131362214;

        public static int glTabContainer = 2131362215;

        public static int glTabPhotos = 2131362216;

        public static int glTabSearch = 2131362217;

        public static int glTabs = 2131362218;

        public static int groupCheck = 2131362222;

        public static int groupCount = 2131362223;

        public static int groupExpand = 2131362224;

        public static int groupIcon = 2131362225;

        public static int groupTitle = 2131362226;

        public static int history = 2131362233;

        public static int hsShowAll = 2131362238;

        public static int icon = 2131362239;

        public static int iconFiles = 2131362240;

        public static int iconGallery = 2131362241;

        public static int iconsNoneCard = 2131362244;

        public static int iconsPlaceholder = 2131362245;

        public static int imageView = 2131362250;

        public static int input = 2131362255;

        public static int inputLayout = 2131362256;

        public static int instructionInput = 2131362257;

        public static int instructionLayout = 2131362258;

        public static int inviteButton = 2131362260;

        public static int invitesText = 2131362261;

        public static int keyState = 2131362268;

        public static int kind = 2131362269;

        public static int labelInput = 2131362270;

        public static int linkError = 2131362280;

        public static int linkForm = 2131362281;

        public static int linkMeta = 2131362282;

        public static int linkPanel = 2131362283;

        public static int linkPolicyNote = 2131362284;

        public static int linkResult = 2131362285;

        public static int linkUrl = 2131362286;

        public static int markdownScroll = 2131362292;

        public static int markdownView = 2131362293;

        public static int maxDownloadsInput = 2131362321;

        public static int maxDownloadsLayout = 2131362322;

        public static int menuAccount = 2131362325;

        public static int menuBackup = 2131362326;

        public static int menuDownload = 2131362327;

        public static int menuLargeHeader = 2131362328;

        public static int menuLinks = 2131362329;

        public static int menuNewFolder = 2131362330;

        public static int menuOpenWith = 2131362331;

        public static int menuOrganize = 2131362332;

        public static int menuOrganizeHistory = 2131362333;

        public static int menuPhotos = 2131362334;

        public static int menuRefresh = 2131362335;

        public static int menuSearch = 2131362336;

        public static int menuSettings = 2131362337;

        public static int menuShare = 2131362338;

        public static int menuShared = 2131362339;

        public static int menuStrataSettings = 2131362340;

        public static int menuTrash = 2131362341;

        public static int menuVault = 2131362342;

        public static int message = 2131362343;

        public static int meta = 2131362344;

        public static int mfaInput = 2131362345;

        public static int mfaRow = 2131362346;

        public static int mfaToggle = 2131362347;

        public static int modeFiles = 2131362350;

        public static int modeGallery = 2131362351;

        public static int modeSwitch = 2131362352;

        public static int modeSwitchRow = 2131362353;

        public static int month = 2131362354;

        public static int more = 2131362361;

        public static int name = 2131362387;

        public static int nativeForm = 2131362388;

        public static int nbAccountBusy = 2131362396;

        public static int nbAccountButton = 2131362397;

        public static int nbAccountContainer = 2131362398;

        public static int nbAccountMigrate = 2131362399;

        public static int nbAccountResult = 2131362400;

        public static int nbAccountSignIn = 2131362401;

        public static int nbAccountStatus = 2131362402;

        public static int nbAccountSwitch = 2131362403;

        public static int nbAccountSyncNow = 2131362404;

        public static int nbAppPasswordName = 2131362405;

        public static int nbAppPasswordRevoke = 2131362406;

        public static int nbAppPasswordUsed = 2131362407;

        public static int nbMigrationBody = 2131362408;

        public static int nbMigrationTitle = 2131362409;

        public static int nbSeedvault = 2131362410;

        public static int nbSeedvaultCopyPassword = 2131362411;

        public static int nbSeedvaultCopyUrl = 2131362412;

        public static int nbSeedvaultCopyUser = 2131362413;

        public static int nbSeedvaultCreate = 2131362414;

        public static int nbSeedvaultCredentials = 2131362415;

        public static int nbSeedvaultDone = 2131362416;

        public static int nbSeedvaultError = 2131362417;

        public static int nbSeedvaultNotInstalled = 2131362418;

        public static int nbSeedvaultOpenSettings = 2131362419;

        public static int nbSeedvaultPassword = 2131362420;

        public static int nbSeedvaultPasswords = 2131362421;

        public static int nbSeedvaultPasswordsTitle = 2131362422;

        public static int nbSeedvaultStatus = 2131362423;

        public static int nbSeedvaultUrl = 2131362424;

        public static int nbSeedvaultUser = 2131362425;

        public static int noDestinations = 2131362429;

        public static int note = 2131362435;

        public static int noteInput = 2131362436;

        public static int noticeBanner = 2131362437;

        public static int noticeDismiss = 2131362438;

        public static int noticeText = 2131362439;

        public static int openFiles = 2131362447;

        public static int openGallery = 2131362448;

        public static int optCalls = 2131362463;

        public static int optDuplicates = 2131362464;

        public static int optInNote = 2131362465;

        public static int optInTitle = 2131362466;

        public static int optMessages = 2131362467;

        public static int optRecursive = 2131362468;

        public static int optRename = 2131362469;

        public static int optSort = 2131362470;

        public static int optionsPane = 2131362471;

        public static int overlay = 2131362474;

        public static int passphraseInput = 2131362482;

        public static int passphraseLayout = 2131362483;

        public static int passwordInput = 2131362484;

        public static int passwordLayout = 2131362485;

        public static int path = 2131362487;

        public static int peopleError = 2131362490;

        public static int peoplePanel = 2131362491;

        public static int permissionRead = 2131362493;

        public static int permissionToggle = 2131362494;

        public static int permissionWrite = 2131362495;

        public static int phoneSpaceCard = 2131362496;

        public static int phoneSpaceFree = 2131362497;

        public static int phoneSpaceOnStrata = 2131362498;

        public static int phoneSpaceSummary = 2131362499;

        public static int phoneSpaceSwitch = 2131362500;

        public static int phoneSpaceTarget = 2131362501;

        public static int phoneSpaceTarget10 = 2131362502;

        public static int phoneSpaceTarget15 = 2131362503;

        public static int phoneSpaceTarget25 = 2131362504;

        public static int phoneSpaceUsed = 2131362505;

        public static int placeholder = 2131362507;

        public static int platformMenuDownload = 2131362508;

        public static int platformMenuMore = 2131362509;

        public static int platformMenuOffline = 2131362510;

        public static int platformMenuOfflineRemove = 2131362511;

        public static int platformMenuOpen = 2131362512;

        public static int platformMenuPreview = 2131362513;

        public static int platformMenuRename = 2131362514;

        public static int platformMenuShare = 2131362515;

        public static int platformMenuTrash = 2131362516;

        public static int progress = 2131362521;

        public static int provider = 2131362524;

        public static int providerNative = 2131362525;

        public static int providerRune = 2131362526;

        public static int providerToggle = 2131362527;

        public static int publishButton = 2131362528;

        public static int quotaBar = 2131362529;

        public static int quotaText = 2131362530;

        public static int recyclerView = 2131362534;

        public static int removeButton = 2131362535;

        public static int restore = 2131362537;

        public static int restoreBody = 2131362538;

        public static int restoreLater = 2131362539;

        public static int restoreNote = 2131362540;

        public static int restoreSets = 2131362541;

        public static int restoreStart = 2131362542;

        public static int restoreTitle = 2131362543;

        public static int reviewList = 2131362545;

        public static int reviewPane = 2131362546;

        public static int revokeButton = 2131362547;

        public static int root = 2131362552;

        public static int runNow = 2131362556;

        public static int runProgress = 2131362557;

        public static int runeButton = 2131362558;

        public static int runeForm = 2131362559;

        public static int scriberCard = 2131362565;

        public static int scriberNote = 2131362566;

        public static int scriberProgress = 2131362567;

        public static int scriberText = 2131362568;

        public static int selectToggle = 2131362584;

        public static int sensitiveLock = 2131362588;

        public static int server = 2131362589;

        public static int serverRow = 2131362590;

        public static int serverText = 2131362591;

        public static int serverUpdates = 2131362592;

        public static int serverUrlInput = 2131362593;

        public static int serverUrlLayout = 2131362594;

        public static int settings = 2131362595;

        public static int settingsButton = 2131362596;

        public static int setupPhone = 2131362597;

        public static int setupSchedule = 2131362598;

        public static int setupSets = 2131362599;

        public static int setupStatus = 2131362600;

        public static int setupSwitch = 2131362601;

        public static int shareBrowsePath = 2131362602;

        public static int shareBrowser = 2131362603;

        public static int shareChange = 2131362604;

        public static int shareDestination = 2131362605;

        public static int shareFolders = 2131362606;

        public static int shareNames = 2131362607;

        public static int shareNewFolder = 2131362608;

        public static int shareProgress = 2131362609;

        public static int shareSave = 2131362610;

        public static int shareSpacer = 2131362611;

        public static int shareSummary = 2131362612;

        public static int shareToolbar = 2131362613;

        public static int shareUp = 2131362614;

        public static int shareUseFolder = 2131362615;

        public static int shareUserButton = 2131362616;

        public static int shareUserInput = 2131362617;

        public static int signInButton = 2131362624;

        public static int signOutButton = 2131362625;

        public static int sjActions = 2131362627;

        public static int sjBusy = 2131362628;

        public static int sjCopy = 2131362629;

        public static int sjImage = 2131362630;

        public static int sjShare = 2131362631;

        public static int sjStage = 2131362632;

        public static int sjStatus = 2131362633;

        public static int sjSticker = 2131362634;

        public static int srEmpty = 2131362652;

        public static int srGo = 2131362653;

        public static int srGrid = 2131362654;

        public static int srInput = 2131362655;

        public static int srLockRow = 2131362656;

        public static int srLockText = 2131362657;

        public static int srProgress = 2131362658;

        public static int srStatus = 2131362659;

        public static int srUnlock = 2131362660;

        public static int startButton = 2131362666;

        public static int state = 2131362670;

        public static int status = 2131362673;

        public static int strataOnly = 2131362676;

        public static int subtitle = 2131362680;

        public static int summary = 2131362681;

        public static int summaryText = 2131362682;

        public static int swipeRefresh = 2131362685;

        public static int tabs = 2131362687;

        public static int textScroll = 2131362704;

        public static int textView = 2131362709;

        public static int thumb = 2131362720;

        public static int title = 2131362722;

        public static int toolbar = 2131362726;

        public static int updateButton = 2131362743;

        public static int updatesSwitch = 2131362744;

        public static int upgradeButton = 2131362745;

        public static int uploadFab = 2131362746;

        public static int urlInput = 2131362747;

        public static int urlLayout = 2131362748;

        public static int usageBreakdown = 2131362749;

        public static int userInput = 2131362751;

        public static int usernameInput = 2131362752;

        public static int v14MenuPhotosDevices = 2131362753;

        public static int v14MenuPhotosRefresh = 2131362754;

        public static int vaultButton = 2131362755;

        public static int vaultPassphraseInput = 2131362756;

        public static int vaultSheet = 2131362757;

        public static int version = 2131362758;

        public static int versionsEmpty = 2131362759;

        public static int versionsList = 2131362760;

        public static int versionsProgress = 2131362761;

        public static int versionsSubtitle = 2131362762;

        public static int versionsTitle = 2131362763;

        public static int viewerContainer = 2131362772;

        public static int vwActCopy = 2131362775;

        public static int vwActEdit = 2131362776;

        public static int vwActInfo = 2131362777;

        public static int vwActKeep = 2131362778;

        public static int vwActShare = 2131362779;

        public static int vwActions = 2131362780;

        public static int vwError = 2131362781;

        public static int vwImage = 2131362782;

        public static int vwLoading = 2131362783;

        public static int vwMenuInfo = 2131362784;

        public static int vwMenuKeep = 2131362785;

        public static int vwMenuOpenWith = 2131362786;

        public static int vwMenuShare = 2131362787;

        public static int vwPager = 2131362788;

        public static int vwPlay = 2131362789;

        public static int vwPlayer = 2131362790;

        public static int vwToolbar = 2131362791;

        public static int whatsappCards = 2131362793;

        public static int widgetBackupNow = 2131362796;

        public static int widgetDetail = 2131362797;

        public static int widgetOverdue = 2131362798;

        public static int widgetProgress = 2131362799;

        public static int widgetRoot = 2131362800;

        public static int widgetStatus = 2131362801;

        public static int widgetStorage = 2131362802;

        public static int wrappedShareKeyInput = 2131362809;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;

        public static int activity_share_receiver = 2131558429;

        public static int al_fragment_album = 2131558430;

        public static int al_fragment_albums = 2131558431;

        public static int al_item_album = 2131558432;

        public static int card_phone_space = 2131558433;

        public static int dash_setup = 2131558435;

        public static int dash_sheet_versions = 2131558436;

        public static int dialog_passphrase = 2131558452;

        public static int dialog_server_settings = 2131558453;

        public static int dialog_text_input = 2131558454;

        public static int dialog_webdav = 2131558455;

        public static int ed_activity_editor = 2131558456;

        public static int ed_item_filter = 2131558457;

        public static int fragment_backup = 2131558469;

        public static int fragment_list = 2131558470;

        public static int fragment_preview = 2131558471;

        public static int fragment_sign_in = 2131558472;

        public static int gl_fragment_gallery_home = 2131558473;

        public static int gl_mode_switch = 2131558474;

        public static int hs_item_show_all = 2131558475;

        public static int item_backup_destination = 2131558478;

        public static int item_backup_row = 2131558479;

        public static int item_file = 2131558480;

        public static int item_grant = 2131558481;

        public static int item_link = 2131558482;

        public static int item_shared = 2131558483;

        public static int nb_activity_account = 2131558535;

        public static int nb_fragment_account = 2131558536;

        public static int nb_fragment_seedvault = 2131558537;

        public static int nb_item_app_password = 2131558538;

        public static int org_fragment_organize = 2131558554;

        public static int org_item_change = 2131558555;

        public static int org_item_group = 2131558556;

        public static int restore_offer = 2131558557;

        public static int sheet_account = 2131558561;

        public static int sheet_destination_settings = 2131558562;

        public static int sheet_file_actions = 2131558563;

        public static int sheet_share = 2131558564;

        public static int sj_sheet_subject = 2131558565;

        public static int sr_fragment_search = 2131558566;

        public static int st_activity_settings = 2131558567;

        public static int v14_fragment_photos = 2131558569;

        public static int v14_item_photo = 2131558570;

        public static int v14_item_photo_header = 2131558571;

        public static int view_empty_state = 2131558572;

        public static int vw_fragment_viewer = 2131558573;

        public static int vw_item_page = 2131558574;

        public static int widget_backup = 2131558575;
    }

    public static final class menu {
        private menu() {}

        public static int al_menu_album = 2131689472;

        public static int ed_menu_editor = 2131689473;

        public static int gl_menu_gallery_home = 2131689474;

        public static int gl_menu_gallery_tabs = 2131689475;

        public static int menu_drive = 2131689476;

        public static int menu_preview = 2131689477;

        public static int v14_menu_photos = 2131689478;

        public static int vw_menu_viewer = 2131689479;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755016;

        public static int ic_launcher_gallery = 2131755017;

        public static int ic_launcher_round = 2131755018;
    }

    public static final class plurals {
        private plurals() {}

        public static int al_copied = 2131820544;

        public static int al_copy_body = 2131820545;

        public static int al_copying = 2131820546;

        public static int al_count = 2131820547;

        public static int backup_protected_copies = 2131820548;

        public static int backup_snapshot_count = 2131820549;

        public static int fr_back_many = 2131820552;

        public static int fr_keep_all_body = 2131820553;

        public static int gl_provider_month_count = 2131820554;

        public static int hs_history_attempts = 2131820555;

        public static int org_apply = 2131820557;

        public static int org_done = 2131820558;

        public static int org_done_skipped = 2131820559;

        public static int org_group_count = 2131820560;

        public static int org_summary = 2131820561;

        public static int org_undone = 2131820562;

        public static int restore_apps_missing = 2131820563;

        public static int share_queued = 2131820564;

        public static int share_summary = 2131820565;

        public static int sr_locked = 2131820566;

        public static int v14_event_mass_delete = 2131820567;

        public static int v14_event_mass_delete_unknown = 2131820568;

        public static int v14_event_mass_overwrite = 2131820569;

        public static int v14_event_mass_overwrite_unknown = 2131820570;

        public static int v14_event_restored = 2131820571;

        public static int v14_event_restored_conflicts = 2131820572;

        public static int v14_photos_count = 2131820573;
    }

    public static final class string {
        private string() {}

        public static int account_key_missing = 2131886107;

        public static int account_key_ok = 2131886108;

        public static int account_provider = 2131886109;

        public static int account_server = 2131886110;

        public static int account_storage = 2131886111;

        public static int account_usage = 2131886112;

        public static int account_version = 2131886113;

        public static int action_cancel = 2131886114;

        public static int action_copy_link = 2131886115;

        public static int action_create = 2131886116;

        public static int action_delete_forever = 2131886117;

        public static int action_download = 2131886118;

        public static int action_later = 2131886119;

        public static int action_more = 2131886120;

        public static int action_open = 2131886121;

        public static int action_open_with = 2131886122;

        public static int action_preview = 2131886123;

        public static int action_remove = 2131886124;

        public static int action_rename = 2131886125;

        public static int action_restore = 2131886126;

        public static int action_revoke = 2131886127;

        public static int action_save = 2131886128;

        public static int action_share = 2131886129;

        public static int action_sign_in_again = 2131886130;

        public static int action_sign_out = 2131886131;

        public static int action_trash = 2131886132;

        public static int al_album_empty = 2131886133;

        public static int al_allow = 2131886134;

        public static int al_copy_failed = 2131886135;

        public static int al_copy_go = 2131886136;

        public static int al_copy_menu = 2131886137;

        public static int al_copy_title = 2131886138;

        public static int al_count_with_videos = 2131886139;

        public static int al_need_access = 2131886140;

        public static int al_none = 2131886141;

        public static int al_on_this_phone = 2131886142;

        public static int al_tab_albums = 2131886143;

        public static int al_tab_photos = 2131886144;

        public static int al_tab_search = 2131886145;

        public static int al_title = 2131886146;

        public static int app_name = 2131886148;

        public static int app_name_gallery = 2131886149;

        public static int app_tagline = 2131886150;

        public static int backup_add_destination = 2131886152;

        public static int backup_add_folder = 2131886153;

        public static int backup_add_strata = 2131886154;

        public static int backup_add_webdav = 2131886155;

        public static int backup_allow_all_photos = 2131886156;

        public static int backup_already_queued = 2131886157;

        public static int backup_auto_photos = 2131886158;

        public static int backup_battery_body = 2131886159;

        public static int backup_battery_body_oneui = 2131886160;

        public static int backup_battery_none = 2131886161;

        public static int backup_battery_open = 2131886162;

        public static int backup_battery_title = 2131886163;

        public static int backup_channel_progress = 2131886164;

        public static int backup_channel_result = 2131886165;

        public static int backup_charging_long = 2131886166;

        public static int backup_destination_added = 2131886167;

        public static int backup_destination_not_allowed = 2131886168;

        public static int backup_encrypt = 2131886169;

        public static int backup_encrypted = 2131886170;

        public static int backup_encryption_body = 2131886171;

        public static int backup_encryption_title = 2131886172;

        public static int backup_every_12h = 2131886173;

        public static int backup_every_day = 2131886174;

        public static int backup_every_week = 2131886175;

        public static int backup_folder_add = 2131886176;

        public static int backup_folder_default = 2131886177;

        public static int backup_folder_remove = 2131886178;

        public static int backup_folders = 2131886179;

        public static int backup_format_change = 2131886180;

        public static int backup_format_changed = 2131886181;

        public static int backup_format_label = 2131886182;

        public static int backup_format_mirror = 2131886183;

        public static int backup_format_note = 2131886184;

        public static int backup_format_strata = 2131886185;

        public static int backup_format_tar_gz = 2131886186;

        public static int backup_format_title = 2131886187;

        public static int backup_format_zip = 2131886188;

        public static int backup_free_action = 2131886189;

        public static int backup_free_cancelled = 2131886190;

        public static int backup_free_confirm = 2131886191;

        public static int backup_free_empty_body = 2131886192;

        public static int backup_free_empty_title = 2131886193;

        public static int backup_free_summary = 2131886194;

        public static int backup_free_up = 2131886195;

        public static int backup_frequency = 2131886196;

        public static int backup_history = 2131886197;

        public static int backup_history_empty = 2131886198;

        public static int backup_hour_title = 2131886199;

        public static int backup_hour_value = 2131886200;

        public static int backup_intro = 2131886201;

        public static int backup_kind_external = 2131886202;

        public static int backup_kind_folder = 2131886203;

        public static int backup_kind_strata = 2131886204;

        public static int backup_kind_webdav = 2131886205;

        public static int backup_manage_media_body = 2131886206;

        public static int backup_manage_media_title = 2131886207;

        public static int backup_media_folders = 2131886208;

        public static int backup_media_folders_all = 2131886209;

        public static int backup_media_folders_value = 2131886210;

        public static int backup_never = 2131886211;

        public static int backup_no_destinations = 2131886212;

        public static int backup_no_sets = 2131886213;

        public static int backup_now = 2131886214;

        public static int backup_only_empty_body = 2131886215;

        public static int backup_only_empty_title = 2131886216;

        public static int backup_only_restore = 2131886217;

        public static int backup_only_restore_all = 2131886218;

        public static int backup_only_summary = 2131886219;

        public static int backup_partial_photos_note = 2131886220;

        public static int backup_passphrase = 2131886221;

        public static int backup_passphrase_help = 2131886222;

        public static int backup_passphrase_short = 2131886223;

        public static int backup_paused_by_server = 2131886224;

        public static int backup_permission_denied = 2131886225;

        public static int backup_progress_files = 2131886226;

        public static int backup_progress_finishing = 2131886227;

        public static int backup_progress_preparing = 2131886228;

        public static int backup_progress_scanning = 2131886229;

        public static int backup_progress_title = 2131886230;

        public static int backup_remove = 2131886231;

        public static int backup_remove_body = 2131886232;

        public static int backup_restore = 2131886233;

        public static int backup_restore_done = 2131886234;

        public static int backup_restore_empty_body = 2131886235;

        public static int backup_restore_empty_title = 2131886236;

        public static int backup_restore_from = 2131886237;

        public static int backup_restore_import = 2131886238;

        public static int backup_restore_no_app = 2131886239;

        public static int backup_restore_pick_device = 2131886240;

        public static int backup_restore_pick_folder = 2131886241;

        public static int backup_restore_pick_sets = 2131886242;

        public static int backup_restore_pick_snapshot = 2131886243;

        public static int backup_restore_progress = 2131886244;

        public static int backup_restore_running = 2131886245;

        public static int backup_restore_saved = 2131886246;

        public static int backup_result_complete = 2131886247;

        public static int backup_result_failed = 2131886248;

        public static int backup_result_interrupted = 2131886249;

        public static int backup_result_partial = 2131886250;

        public static int backup_result_partial_photos = 2131886251;

        public static int backup_result_storage_full = 2131886252;

        public static int backup_result_summary = 2131886253;

        public static int backup_result_waiting = 2131886254;

        public static int backup_schedule = 2131886255;

        public static int backup_schedule_manual = 2131886256;

        public static int backup_schedule_on = 2131886257;

        public static int backup_set_apps = 2131886258;

        public static int backup_set_audio = 2131886259;

        public static int backup_set_calendar = 2131886260;

        public static int backup_set_calls = 2131886261;

        public static int backup_set_contacts = 2131886262;

        public static int backup_set_device = 2131886263;

        public static int backup_set_messages = 2131886264;

        public static int backup_set_photos = 2131886265;

        public static int backup_sets = 2131886266;

        public static int backup_settings = 2131886267;

        public static int backup_sign_in_first = 2131886268;

        public static int backup_status_complete = 2131886269;

        public static int backup_status_failed = 2131886270;

        public static int backup_status_interrupted = 2131886271;

        public static int backup_status_partial = 2131886272;

        public static int backup_status_partial_photos = 2131886273;

        public static int backup_status_storage_full = 2131886274;

        public static int backup_status_waiting = 2131886275;

        public static int backup_strata_only = 2131886276;

        public static int backup_synced_accounts = 2131886277;

        public static int backup_this_device = 2131886278;

        public static int backup_tile_label = 2131886279;

        public static int backup_tile_not_set_up = 2131886280;

        public static int backup_tile_running = 2131886281;

        public static int backup_tile_started = 2131886282;

        public static int backup_title = 2131886283;

        public static int backup_unencrypted = 2131886284;

        public static int backup_unlock = 2131886285;

        public static int backup_unlocked = 2131886286;

        public static int backup_use_mobile_data = 2131886287;

        public static int backup_verify = 2131886288;

        public static int backup_waiting_wifi_body = 2131886289;

        public static int backup_waiting_wifi_title = 2131886290;

        public static int backup_webdav_added = 2131887198;

        public static int backup_webdav_https = 2131886291;

        public static int backup_webdav_password = 2131886292;

        public static int backup_webdav_url = 2131886293;

        public static int backup_webdav_url_help = 2131886294;

        public static int backup_webdav_user = 2131886295;

        public static int backup_while_charging = 2131886296;

        public static int backup_widget_description = 2131886297;

        public static int backup_widget_hint = 2131886298;

        public static int backup_widget_overdue = 2131886299;

        public static int backup_widget_storage_unknown = 2131886300;

        public static int backup_wifi_only = 2131886301;

        public static int backup_wifi_only_long = 2131886302;

        public static int copied = 2131886339;

        public static int dash_account_breakdown = 2131886340;

        public static int dash_back_up_now = 2131886341;

        public static int dash_categories_title = 2131886342;

        public static int dash_category_error = 2131886343;

        public static int dash_category_size = 2131886344;

        public static int dash_device_delete = 2131886345;

        public static int dash_device_delete_body = 2131886346;

        public static int dash_device_delete_title = 2131886347;

        public static int dash_device_deleted = 2131886348;

        public static int dash_device_rename = 2131886349;

        public static int dash_devices_title = 2131886350;

        public static int dash_empty_trash = 2131886351;

        public static int dash_fix_drive_body = 2131886352;

        public static int dash_fix_drive_title = 2131886353;

        public static int dash_fix_folder_done = 2131886354;

        public static int dash_fix_folder_pick = 2131886355;

        public static int dash_fix_reauthorised = 2131887199;

        public static int dash_fix_sign_in = 2131886356;

        public static int dash_get_more_storage = 2131886357;

        public static int dash_health_failing = 2131886358;

        public static int dash_health_never = 2131886359;

        public static int dash_health_ok = 2131886360;

        public static int dash_health_overdue = 2131886361;

        public static int dash_health_running = 2131886362;

        public static int dash_health_stale = 2131886363;

        public static int dash_health_storage_full = 2131886364;

        public static int dash_health_storage_full_detail = 2131886365;

        public static int dash_last_attempt = 2131886366;

        public static int dash_last_success = 2131886367;

        public static int dash_manage_media_allow = 2131886368;

        public static int dash_next_backup = 2131886369;

        public static int dash_next_off = 2131886370;

        public static int dash_next_waiting = 2131886371;

        public static int dash_overdue_days = 2131886372;

        public static int dash_quota_full = 2131886373;

        public static int dash_quota_title = 2131886374;

        public static int dash_quota_unlimited = 2131886375;

        public static int dash_quota_used = 2131886376;

        public static int dash_run_not_set_up = 2131886377;

        public static int dash_run_started = 2131886378;

        public static int dash_run_waiting_wifi = 2131886379;

        public static int dash_segment_backups = 2131886380;

        public static int dash_segment_drive = 2131886381;

        public static int dash_segment_trash = 2131886382;

        public static int dash_segment_versions = 2131886383;

        public static int dash_setup_action = 2131886384;

        public static int dash_setup_body = 2131886385;

        public static int dash_setup_daily = 2131886386;

        public static int dash_setup_done = 2131886387;

        public static int dash_setup_dropped = 2131886388;

        public static int dash_setup_new_photos = 2131886389;

        public static int dash_setup_off = 2131886390;

        public static int dash_setup_opt_calls = 2131886391;

        public static int dash_setup_opt_messages = 2131886392;

        public static int dash_setup_optin_note = 2131886393;

        public static int dash_setup_optin_title = 2131886394;

        public static int dash_setup_sets = 2131886395;

        public static int dash_setup_switch = 2131886396;

        public static int dash_setup_title = 2131886397;

        public static int dash_storage_body = 2131886398;

        public static int dash_storage_title = 2131886399;

        public static int dash_trash_deleted = 2131886400;

        public static int dash_trash_emptied = 2131886401;

        public static int dash_trash_empty_confirm = 2131886402;

        public static int dash_trash_from = 2131886403;

        public static int dash_trash_note = 2131886404;

        public static int dash_trash_purge = 2131886405;

        public static int dash_trash_purge_confirm = 2131886406;

        public static int dash_trash_purge_on = 2131886407;

        public static int dash_trash_restore = 2131886408;

        public static int dash_trash_restored = 2131886409;

        public static int dash_trash_restored_renamed = 2131886410;

        public static int dash_trash_root = 2131886411;

        public static int dash_use_mobile_data = 2131886412;

        public static int dash_versions_by = 2131886413;

        public static int dash_versions_current = 2131886414;

        public static int dash_versions_empty = 2131886415;

        public static int dash_versions_item = 2131886416;

        public static int dash_versions_restore = 2131886417;

        public static int dash_versions_restore_copy = 2131886418;

        public static int dash_versions_restored = 2131886419;

        public static int dash_versions_title = 2131886420;

        public static int dash_versions_unavailable = 2131886421;

        public static int delete_confirm_body = 2131886423;

        public static int delete_confirm_title = 2131886424;

        public static int downloaded_to = 2131886425;

        public static int drive_account = 2131886426;

        public static int drive_backup = 2131886427;

        public static int drive_check_updates = 2131886428;

        public static int drive_empty_body = 2131886429;

        public static int drive_empty_shared = 2131886430;

        public static int drive_empty_title = 2131886431;

        public static int drive_folder_items = 2131886432;

        public static int drive_my_links = 2131886433;

        public static int drive_new_folder = 2131886434;

        public static int drive_new_folder_hint = 2131886435;

        public static int drive_read_only = 2131886436;

        public static int drive_refresh = 2131886437;

        public static int drive_root = 2131886438;

        public static int drive_settings = 2131886439;

        public static int drive_shared_prefix = 2131886440;

        public static int drive_shared_with_me = 2131886441;

        public static int drive_title = 2131886442;

        public static int drive_trash = 2131886443;

        public static int drive_upload = 2131886444;

        public static int drive_vault_tools = 2131886445;

        public static int ed_adjust_brightness = 2131886446;

        public static int ed_adjust_contrast = 2131886447;

        public static int ed_adjust_highlights = 2131886448;

        public static int ed_adjust_saturation = 2131886449;

        public static int ed_adjust_shadows = 2131886450;

        public static int ed_adjust_sharpness = 2131886451;

        public static int ed_adjust_tint = 2131886452;

        public static int ed_adjust_value = 2131886453;

        public static int ed_adjust_vignette = 2131886454;

        public static int ed_adjust_warmth = 2131886455;

        public static int ed_aspect_16_9 = 2131886456;

        public static int ed_aspect_3_4 = 2131886457;

        public static int ed_aspect_4_3 = 2131886458;

        public static int ed_aspect_9_16 = 2131886459;

        public static int ed_aspect_free = 2131886460;

        public static int ed_aspect_original = 2131886461;

        public static int ed_aspect_square = 2131886462;

        public static int ed_auto = 2131886463;

        public static int ed_brush = 2131886464;

        public static int ed_cannot_open = 2131886465;

        public static int ed_close = 2131886466;

        public static int ed_compare = 2131886467;

        public static int ed_discard = 2131886468;

        public static int ed_discard_body = 2131886469;

        public static int ed_discard_title = 2131886470;

        public static int ed_erase_brush = 2131886471;

        public static int ed_erase_failed = 2131886472;

        public static int ed_erase_hint = 2131886473;

        public static int ed_erase_tap = 2131886474;

        public static int ed_erase_tap_hint = 2131886475;

        public static int ed_filter_cool = 2131886476;

        public static int ed_filter_drama = 2131886477;

        public static int ed_filter_fade = 2131886478;

        public static int ed_filter_mono = 2131886479;

        public static int ed_filter_noir = 2131886480;

        public static int ed_filter_none = 2131886481;

        public static int ed_filter_vivid = 2131886482;

        public static int ed_filter_warm = 2131886483;

        public static int ed_flip = 2131886484;

        public static int ed_keep_editing = 2131886485;

        public static int ed_menu_edit = 2131886486;

        public static int ed_menu_revert = 2131886487;

        public static int ed_menu_save = 2131886488;

        public static int ed_menu_undo = 2131886489;

        public static int ed_no_object = 2131886490;

        public static int ed_rotate = 2131886491;

        public static int ed_save_failed = 2131886492;

        public static int ed_saved = 2131886493;

        public static int ed_saved_drive = 2131886494;

        public static int ed_scriber_ask = 2131886495;

        public static int ed_scriber_busy = 2131886496;

        public static int ed_scriber_done = 2131886497;

        public static int ed_scriber_done_plain = 2131886498;

        public static int ed_scriber_example = 2131886499;

        public static int ed_scriber_hint = 2131886500;

        public static int ed_scriber_not_here = 2131886501;

        public static int ed_scriber_nothing = 2131886502;

        public static int ed_scriber_sign_in = 2131886503;

        public static int ed_scriber_unclear = 2131886504;

        public static int ed_straighten_value = 2131886505;

        public static int ed_title = 2131886506;

        public static int ed_tool_adjust = 2131886507;

        public static int ed_tool_crop = 2131886508;

        public static int ed_tool_erase = 2131886509;

        public static int ed_tool_filters = 2131886510;

        public static int ed_tool_scriber = 2131886511;

        public static int ed_working_erase = 2131886512;

        public static int ed_working_find = 2131886513;

        public static int ed_working_save = 2131886514;

        public static int ed_working_scriber = 2131886515;

        public static int fr_back_one = 2131886582;

        public static int fr_bringing = 2131886583;

        public static int fr_failed = 2131886584;

        public static int fr_keep = 2131886585;

        public static int fr_keep_all = 2131886586;

        public static int fr_keep_all_go = 2131886587;

        public static int fr_keep_all_title = 2131886588;

        public static int fr_no_room = 2131886589;

        public static int fr_on_strata = 2131886590;

        public static int fr_signed_out = 2131886591;

        public static int gl_gallery_title = 2131886595;

        public static int gl_gallery_unavailable_body = 2131886596;

        public static int gl_gallery_unavailable_title = 2131886597;

        public static int gl_mode_files = 2131886598;

        public static int gl_mode_gallery = 2131886599;

        public static int gl_mode_switch = 2131886600;

        public static int gl_provider_not_found = 2131886601;

        public static int gl_provider_read_only = 2131886602;

        public static int gl_provider_root = 2131886603;

        public static int gl_provider_root_summary = 2131886604;

        public static int health_battery_body = 2131886605;

        public static int health_battery_title = 2131886606;

        public static int health_channel = 2131886607;

        public static int health_drive_body = 2131886608;

        public static int health_drive_title = 2131886609;

        public static int health_folder_body = 2131886610;

        public static int health_folder_title = 2131886611;

        public static int health_full_body = 2131886612;

        public static int health_full_title = 2131886613;

        public static int health_overdue_body = 2131886614;

        public static int health_overdue_title = 2131886615;

        public static int health_photos_body = 2131886616;

        public static int health_photos_title = 2131886617;

        public static int health_quota_body = 2131886618;

        public static int health_quota_title = 2131886619;

        public static int health_sign_in_body = 2131886620;

        public static int health_sign_in_title = 2131886621;

        public static int hs_history_detail = 2131886623;

        public static int hs_history_show_all = 2131886624;

        public static int hs_history_show_fewer = 2131886625;

        public static int hs_history_since = 2131886626;

        public static int hs_history_title_attempts = 2131886627;

        public static int hs_snapshot_detail = 2131886628;

        public static int hs_snapshot_detail_new = 2131886629;

        public static int hs_snapshots_shared = 2131886630;

        public static int hs_snapshots_shared_usage = 2131886631;

        public static int hs_snapshots_shared_usage_unlimited = 2131886632;

        public static int hs_status_running = 2131886633;

        public static int links_count = 2131886636;

        public static int links_empty_body = 2131886637;

        public static int links_empty_title = 2131886638;

        public static int links_filter_active = 2131886639;

        public static int links_filter_all = 2131886640;

        public static int links_filter_inactive = 2131886641;

        public static int links_legacy = 2131886642;

        public static int links_no_match = 2131886643;

        public static int links_password = 2131886644;

        public static int links_title = 2131886645;

        public static int nb_account_body = 2131886746;

        public static int nb_account_failed = 2131886747;

        public static int nb_account_label = 2131886748;

        public static int nb_account_off = 2131886749;

        public static int nb_account_off_body = 2131886750;

        public static int nb_account_off_confirm = 2131886751;

        public static int nb_account_off_title = 2131886752;

        public static int nb_account_on = 2131886753;

        public static int nb_account_permissions_needed = 2131886754;

        public static int nb_account_sign_in = 2131886755;

        public static int nb_account_signed_out = 2131886756;

        public static int nb_account_switch = 2131886757;

        public static int nb_account_sync_now = 2131886758;

        public static int nb_account_sync_requested = 2131886759;

        public static int nb_account_title = 2131886760;

        public static int nb_calllog_done = 2131886761;

        public static int nb_calllog_permission = 2131886762;

        public static int nb_calllog_put_back = 2131886763;

        public static int nb_calllog_put_back_note = 2131886764;

        public static int nb_copy = 2131886765;

        public static int nb_error = 2131886766;

        public static int nb_identity_adopt_body = 2131886767;

        public static int nb_identity_adopt_no = 2131886768;

        public static int nb_identity_adopt_title = 2131886769;

        public static int nb_identity_adopt_yes = 2131886770;

        public static int nb_identity_answer_failed = 2131886771;

        public static int nb_identity_backups_waiting = 2131886772;

        public static int nb_identity_cloned_body = 2131886773;

        public static int nb_identity_cloned_title = 2131886774;

        public static int nb_identity_new_phone = 2131886775;

        public static int nb_identity_other_phone = 2131886776;

        public static int nb_identity_replaces = 2131886777;

        public static int nb_migration_body = 2131886778;

        public static int nb_migration_button = 2131886779;

        public static int nb_migration_done = 2131886780;

        public static int nb_migration_keep = 2131886781;

        public static int nb_migration_remove_body = 2131886782;

        public static int nb_migration_remove_confirm = 2131886783;

        public static int nb_migration_remove_title = 2131886784;

        public static int nb_migration_removed = 2131886785;

        public static int nb_migration_running = 2131886786;

        public static int nb_migration_title = 2131886787;

        public static int nb_restore_contacts_strata = 2131886788;

        public static int nb_restricted_body = 2131886789;

        public static int nb_restricted_later = 2131886790;

        public static int nb_restricted_open = 2131886791;

        public static int nb_restricted_title = 2131886792;

        public static int nb_seedvault_body = 2131886793;

        public static int nb_seedvault_copied = 2131886794;

        public static int nb_seedvault_create = 2131886795;

        public static int nb_seedvault_done = 2131886796;

        public static int nb_seedvault_last = 2131886797;

        public static int nb_seedvault_loading = 2131886798;

        public static int nb_seedvault_never = 2131886799;

        public static int nb_seedvault_not_installed = 2131886800;

        public static int nb_seedvault_once = 2131886801;

        public static int nb_seedvault_open_settings = 2131886802;

        public static int nb_seedvault_open_settings_manual = 2131886803;

        public static int nb_seedvault_password = 2131886804;

        public static int nb_seedvault_password_unused = 2131886805;

        public static int nb_seedvault_password_used = 2131886806;

        public static int nb_seedvault_passwords = 2131886807;

        public static int nb_seedvault_recovery_code = 2131886808;

        public static int nb_seedvault_revoke_body = 2131886809;

        public static int nb_seedvault_revoke_title = 2131886810;

        public static int nb_seedvault_sign_in = 2131886811;

        public static int nb_seedvault_steps = 2131886812;

        public static int nb_seedvault_title = 2131886813;

        public static int nb_seedvault_url = 2131886814;

        public static int nb_seedvault_user = 2131886815;

        public static int notice_channel = 2131886816;

        public static int notice_dismiss = 2131886817;

        public static int notice_title = 2131886818;

        public static int offline_done = 2131886819;

        public static int offline_failed = 2131886820;

        public static int offline_make_available = 2131886821;

        public static int offline_remove = 2131886822;

        public static int offline_removed = 2131886823;

        public static int org_action_organize_folder = 2131886824;

        public static int org_apply_while_working = 2131886825;

        public static int org_applying = 2131886826;

        public static int org_applying_count = 2131886827;

        public static int org_by_rules = 2131886828;

        public static int org_by_scriber = 2131886829;

        public static int org_change_duplicate_of = 2131886830;

        public static int org_change_from = 2131886831;

        public static int org_choose_something = 2131886832;

        public static int org_failed = 2131886833;

        public static int org_group_duplicates = 2131886834;

        public static int org_group_expand = 2131886835;

        public static int org_group_folder = 2131886836;

        public static int org_group_new_folder = 2131886837;

        public static int org_group_rename = 2131886838;

        public static int org_group_toggle = 2131886839;

        public static int org_history_empty = 2131886840;

        public static int org_history_empty_body = 2131886841;

        public static int org_history_title = 2131886842;

        public static int org_history_undo_until = 2131886843;

        public static int org_history_undone = 2131886844;

        public static int org_history_working = 2131886845;

        public static int org_instruction_example = 2131886846;

        public static int org_instruction_hint = 2131886847;

        public static int org_intro = 2131886848;

        public static int org_menu_history = 2131886849;

        public static int org_menu_organize = 2131886850;

        public static int org_not_considered = 2131886851;

        public static int org_nothing = 2131886852;

        public static int org_nothing_body = 2131886853;

        public static int org_option_duplicates = 2131886854;

        public static int org_option_duplicates_hint = 2131886855;

        public static int org_option_recursive = 2131886856;

        public static int org_option_rename = 2131886857;

        public static int org_option_rename_hint = 2131886858;

        public static int org_option_sort = 2131886859;

        public static int org_option_sort_hint = 2131886860;

        public static int org_privacy = 2131886861;

        public static int org_scriber_done = 2131886862;

        public static int org_scriber_off = 2131886863;

        public static int org_scriber_partial = 2131886864;

        public static int org_scriber_skipped = 2131886865;

        public static int org_scriber_unavailable = 2131886866;

        public static int org_scriber_waiting = 2131886867;

        public static int org_scriber_working = 2131886868;

        public static int org_select_all = 2131886869;

        public static int org_select_none = 2131886870;

        public static int org_start = 2131886871;

        public static int org_starting = 2131886872;

        public static int org_summary_detail = 2131886873;

        public static int org_title = 2131886874;

        public static int org_title_folder = 2131886875;

        public static int org_top_folder = 2131886876;

        public static int org_unavailable = 2131886877;

        public static int org_undo = 2131886878;

        public static int org_undo_partly = 2131886879;

        public static int org_undoing = 2131886880;

        public static int permission_storage_needed = 2131886886;

        public static int platform_drop_not_here = 2131886887;

        public static int platform_large_header = 2131886888;

        public static int platform_more_actions = 2131886889;

        public static int platform_search = 2131886890;

        public static int platform_search_failed = 2131886891;

        public static int platform_search_hint = 2131886892;

        public static int platform_search_none = 2131886893;

        public static int platform_search_results = 2131886894;

        public static int platform_shortcuts_group = 2131886895;

        public static int platform_upload_choose = 2131886896;

        public static int platform_upload_files = 2131886897;

        public static int platform_upload_photos = 2131886898;

        public static int preview_loading = 2131886899;

        public static int preview_not_supported = 2131886900;

        public static int preview_too_large = 2131886901;

        public static int provider_channel_uploads = 2131886902;

        public static int provider_channel_uploads_body = 2131886903;

        public static int provider_offline_summary = 2131886904;

        public static int provider_root_summary = 2131886905;

        public static int provider_saved = 2131886906;

        public static int provider_saved_as = 2131886907;

        public static int provider_signed_out = 2131886908;

        public static int provider_upload_failed = 2131886909;

        public static int provider_upload_kept = 2131886910;

        public static int provider_upload_signed_out = 2131886911;

        public static int provider_uploading = 2131886912;

        public static int remove_user_confirm_body = 2131886913;

        public static int rename_hint = 2131886914;

        public static int restore_action_apps = 2131886915;

        public static int restore_action_calls = 2131886916;

        public static int restore_action_messages = 2131886917;

        public static int restore_apps_empty_body = 2131886918;

        public static int restore_apps_empty_title = 2131886919;

        public static int restore_apps_install = 2131886920;

        public static int restore_apps_install_all = 2131886921;

        public static int restore_apps_no_store = 2131886922;

        public static int restore_apps_note = 2131886923;

        public static int restore_apps_store_amazon = 2131886924;

        public static int restore_apps_store_galaxy = 2131886925;

        public static int restore_apps_store_play = 2131886926;

        public static int restore_apps_title = 2131886927;

        public static int restore_archive_empty_body = 2131886928;

        public static int restore_archive_empty_title = 2131886929;

        public static int restore_archive_export = 2131886930;

        public static int restore_call_blocked = 2131886931;

        public static int restore_call_incoming = 2131886932;

        public static int restore_call_missed = 2131886933;

        public static int restore_call_other = 2131886934;

        public static int restore_call_outgoing = 2131886935;

        public static int restore_call_rejected = 2131886936;

        public static int restore_call_voicemail = 2131886937;

        public static int restore_calls_note = 2131886938;

        public static int restore_calls_title = 2131886939;

        public static int restore_cancelled = 2131886940;

        public static int restore_channel = 2131886941;

        public static int restore_contacts_account_title = 2131886942;

        public static int restore_contacts_local = 2131886943;

        public static int restore_failed_no_destination = 2131886944;

        public static int restore_failed_title = 2131886945;

        public static int restore_import_note = 2131886946;

        public static int restore_messages_note = 2131886947;

        public static int restore_messages_title = 2131886948;

        public static int restore_messages_unknown = 2131886949;

        public static int restore_notification_from = 2131886950;

        public static int restore_notification_set = 2131886951;

        public static int restore_notification_title = 2131886952;

        public static int restore_offer_body = 2131886953;

        public static int restore_offer_later = 2131886954;

        public static int restore_offer_note = 2131886955;

        public static int restore_offer_set = 2131886956;

        public static int restore_offer_start = 2131886957;

        public static int restore_offer_title = 2131886958;

        public static int restore_on_strata = 2131886959;

        public static int restore_resumed = 2131886960;

        public static int restore_waiting = 2131886961;

        public static int restore_written_calendar = 2131886962;

        public static int restore_written_contacts = 2131886963;

        public static int revoke_confirm_body = 2131886964;

        public static int settings_auto_updates = 2131886969;

        public static int settings_invalid_url = 2131886970;

        public static int settings_reset = 2131886971;

        public static int settings_server_help = 2131886972;

        public static int settings_server_hint = 2131886973;

        public static int settings_server_url = 2131886974;

        public static int settings_title = 2131886975;

        public static int settings_updates = 2131886976;

        public static int share_access_ends = 2131886977;

        public static int share_button = 2131886978;

        public static int share_change = 2131886979;

        public static int share_create_link = 2131886980;

        public static int share_destination = 2131886981;

        public static int share_download_limit = 2131886982;

        public static int share_existing_links = 2131886983;

        public static int share_expires_after = 2131886984;

        public static int share_failed = 2131886985;

        public static int share_folder_note = 2131886986;

        public static int share_label = 2131886987;

        public static int share_link_created = 2131886988;

        public static int share_link_expires = 2131886989;

        public static int share_link_password_note = 2131886990;

        public static int share_no_grants = 2131886991;

        public static int share_no_links = 2131886992;

        public static int share_note = 2131886993;

        public static int share_nothing = 2131886994;

        public static int share_open_app = 2131886995;

        public static int share_password = 2131886996;

        public static int share_people_note = 2131886997;

        public static int share_permission = 2131886998;

        public static int share_permission_read = 2131886999;

        public static int share_permission_write = 2131887000;

        public static int share_policy_note = 2131887001;

        public static int share_save = 2131887002;

        public static int share_sign_in_first = 2131887003;

        public static int share_tab_link = 2131887004;

        public static int share_tab_people = 2131887005;

        public static int share_target_title = 2131887006;

        public static int share_title = 2131887007;

        public static int share_up = 2131887008;

        public static int share_use_folder = 2131887009;

        public static int share_username = 2131887010;

        public static int share_who_has_access = 2131887011;

        public static int shared_by = 2131887012;

        public static int shared_empty_body = 2131887013;

        public static int shared_empty_title = 2131887014;

        public static int shared_title = 2131887015;

        public static int shared_until = 2131887016;

        public static int shortcut_backup_long = 2131887017;

        public static int shortcut_backup_short = 2131887018;

        public static int shortcut_search_long = 2131887019;

        public static int shortcut_search_short = 2131887020;

        public static int shortcut_upload_long = 2131887021;

        public static int shortcut_upload_short = 2131887022;

        public static int sign_in_backup = 2131887025;

        public static int sign_in_button = 2131887026;

        public static int sign_in_change_server = 2131887027;

        public static int sign_in_key_missing = 2131887028;

        public static int sign_in_mfa = 2131887029;

        public static int sign_in_mfa_toggle = 2131887030;

        public static int sign_in_password = 2131887031;

        public static int sign_in_provider_native = 2131887032;

        public static int sign_in_provider_rune = 2131887033;

        public static int sign_in_rune_button = 2131887034;

        public static int sign_in_rune_hint = 2131887035;

        public static int sign_in_server_prefix = 2131887036;

        public static int sign_in_subtitle = 2131887037;

        public static int sign_in_title = 2131887038;

        public static int sign_in_username = 2131887039;

        public static int sj_copied = 2131887040;

        public static int sj_copy = 2131887041;

        public static int sj_download_failed = 2131887042;

        public static int sj_downloading = 2131887043;

        public static int sj_downloading_percent = 2131887044;

        public static int sj_failed = 2131887045;

        public static int sj_finding = 2131887046;

        public static int sj_none = 2131887047;

        public static int sj_preparing = 2131887048;

        public static int sj_share = 2131887049;

        public static int sj_sticker = 2131887050;

        public static int sj_sticker_saved = 2131887051;

        public static int sj_title = 2131887052;

        public static int sj_too_big = 2131887053;

        public static int sj_unavailable = 2131887054;

        public static int space_ask_action = 2131887055;

        public static int space_ask_body = 2131887056;

        public static int space_ask_title = 2131887057;

        public static int space_card_title = 2131887058;

        public static int space_channel = 2131887059;

        public static int space_did_not_fit = 2131887060;

        public static int space_free_of = 2131887061;

        public static int space_freed_body = 2131887062;

        public static int space_freed_title = 2131887063;

        public static int space_keep_free = 2131887064;

        public static int space_keep_free_off = 2131887065;

        public static int space_keep_free_on = 2131887066;

        public static int space_manage_media_reason = 2131887067;

        public static int space_on_strata = 2131887068;

        public static int space_target_10 = 2131887069;

        public static int space_target_15 = 2131887070;

        public static int space_target_25 = 2131887071;

        public static int sr_failed = 2131887072;

        public static int sr_go = 2131887073;

        public static int sr_hint = 2131887074;

        public static int sr_lock_no_screen_lock = 2131887075;

        public static int sr_lock_subtitle = 2131887076;

        public static int sr_lock_title = 2131887077;

        public static int sr_none = 2131887078;

        public static int sr_none_yet = 2131887079;

        public static int sr_not_here = 2131887080;

        public static int sr_status_nothing = 2131887081;

        public static int sr_title = 2131887082;

        public static int sr_unlock = 2131887083;

        public static int st_icon_files = 2131887084;

        public static int st_icon_files_hint = 2131887085;

        public static int st_icon_gallery = 2131887086;

        public static int st_icon_gallery_hint = 2131887087;

        public static int st_icons_delay = 2131887088;

        public static int st_icons_failed = 2131887089;

        public static int st_icons_intro = 2131887090;

        public static int st_icons_none = 2131887091;

        public static int st_icons_placeholder = 2131887092;

        public static int st_icons_title = 2131887093;

        public static int st_menu_entry = 2131887094;

        public static int st_more_title = 2131887095;

        public static int st_open_files = 2131887096;

        public static int st_open_gallery = 2131887097;

        public static int st_open_title = 2131887098;

        public static int st_privacy_title = 2131887099;

        public static int st_sensitive_lock = 2131887100;

        public static int st_sensitive_lock_hint = 2131887101;

        public static int st_server_updates = 2131887102;

        public static int st_server_updates_hint = 2131887103;

        public static int st_settings_title = 2131887104;

        public static int trash_empty_body = 2131887106;

        public static int trash_empty_title = 2131887107;

        public static int trash_restore_note = 2131887108;

        public static int trash_title = 2131887109;

        public static int unknown = 2131887110;

        public static int update_available_text = 2131887111;

        public static int update_body = 2131887112;

        public static int update_body_install = 2131887113;

        public static int update_channel = 2131887114;

        public static int update_download = 2131887115;

        public static int update_downloading = 2131887116;

        public static int update_failed_title = 2131887117;

        public static int update_install = 2131887118;

        public static int update_installed_text = 2131887119;

        public static int update_installed_title = 2131887120;

        public static int update_open_store = 2131887121;

        public static int update_ready_text = 2131887122;

        public static int update_ready_title = 2131887123;

        public static int update_required = 2131887124;

        public static int update_title = 2131887125;

        public static int v14_copy_body = 2131887126;

        public static int v14_copy_cancel = 2131887127;

        public static int v14_copy_cancelled = 2131887128;

        public static int v14_copy_done = 2131887129;

        public static int v14_copy_failed = 2131887130;

        public static int v14_copy_gone = 2131887131;

        public static int v14_copy_open_folder = 2131887132;

        public static int v14_copy_progress = 2131887133;

        public static int v14_copy_progress_unknown = 2131887134;

        public static int v14_copy_title = 2131887135;

        public static int v14_copy_to_drive = 2131887136;

        public static int v14_copy_unavailable = 2131887137;

        public static int v14_drive_folder_gone = 2131887138;

        public static int v14_drive_folder_moved = 2131887139;

        public static int v14_event_failed = 2131887140;

        public static int v14_event_job_failed = 2131887141;

        public static int v14_event_keep = 2131887142;

        public static int v14_event_kept = 2131887143;

        public static int v14_event_note_delete = 2131887144;

        public static int v14_event_note_overwrite = 2131887145;

        public static int v14_event_open = 2131887146;

        public static int v14_event_restore = 2131887147;

        public static int v14_event_restore_done = 2131887148;

        public static int v14_event_sample = 2131887149;

        public static int v14_photos_devices = 2131887150;

        public static int v14_photos_devices_all = 2131887151;

        public static int v14_photos_devices_none = 2131887152;

        public static int v14_photos_dimensions = 2131887153;

        public static int v14_photos_empty_body = 2131887154;

        public static int v14_photos_empty_title = 2131887155;

        public static int v14_photos_favorite = 2131887156;

        public static int v14_photos_from_devices = 2131887157;

        public static int v14_photos_no_viewer = 2131887158;

        public static int v14_photos_not_found = 2131887159;

        public static int v14_photos_open = 2131887160;

        public static int v14_photos_opening = 2131887161;

        public static int v14_photos_title = 2131887162;

        public static int v14_photos_unavailable = 2131887163;

        public static int v14_photos_undated = 2131887164;

        public static int v14_photos_video = 2131887165;

        public static int vault_body = 2131887166;

        public static int vault_init = 2131887167;

        public static int vault_invite = 2131887168;

        public static int vault_invite_key = 2131887169;

        public static int vault_invite_user = 2131887170;

        public static int vault_invites_none = 2131887171;

        public static int vault_invites_prefix = 2131887172;

        public static int vault_passphrase = 2131887173;

        public static int vault_publish = 2131887174;

        public static int vault_title = 2131887175;

        public static int vw_act_copy_subject = 2131887176;

        public static int vw_cannot_show = 2131887177;

        public static int vw_close = 2131887178;

        public static int vw_load_failed = 2131887179;

        public static int vw_menu_info = 2131887180;

        public static int vw_menu_open_with = 2131887181;

        public static int vw_menu_share = 2131887182;

        public static int vw_play = 2131887183;

        public static int vw_tap_to_retry = 2131887184;

        public static int vw_video_failed = 2131887185;

        public static int vw_wait_for_photo = 2131887186;

        public static int whatsapp_added = 2131887187;

        public static int whatsapp_card_add = 2131887188;

        public static int whatsapp_card_body = 2131887189;

        public static int whatsapp_card_protected = 2131887190;

        public static int whatsapp_card_restore = 2131887191;

        public static int whatsapp_card_restore_title = 2131887192;

        public static int whatsapp_card_title = 2131887193;

        public static int whatsapp_pick_destination = 2131887194;

        public static int whatsapp_pick_hint = 2131887195;

        public static int whatsapp_restore_pick = 2131887196;

        public static int whatsapp_wrong_folder = 2131887197;
    }

    public static final class style {
        private style() {}

        public static int ShapeAppearance_Strata_Sheet = 2131952032;

        public static int TextAppearance_Strata_CollapsedHeader = 2131952174;

        public static int TextAppearance_Strata_LargeHeader = 2131952175;

        public static int TextAppearance_Strata_SectionTitle = 2131952176;

        public static int ThemeOverlay_Strata_DynamicColors = 2131952398;

        public static int Theme_Strata = 2131952282;

        public static int Theme_Strata_BottomSheetDialog = 2131952283;

        public static int Widget_Strata_BottomSheet = 2131952775;

        public static int Widget_Strata_SheetAction = 2131952776;
    }

    public static final class xml {
        private xml() {}

        public static int backup_widget_info = 2132082688;

        public static int file_paths = 2132082689;

        public static int nb_authenticator = 2132082690;

        public static int nb_contacts = 2132082691;

        public static int nb_data_extraction_rules = 2132082692;

        public static int nb_full_backup_content = 2132082693;

        public static int nb_syncadapter_calendar = 2132082694;

        public static int nb_syncadapter_contacts = 2132082695;

        public static int network_security_config = 2132082696;

        public static int shortcuts = 2132082697;
    }
}
