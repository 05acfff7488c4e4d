/*
 * Shared string constants: the keyword that DebugUtil.checkDebug looks for in the version string,
 * the UTF-8 encoding name, and three server names with the HTTPS base URLs built from them.
 */
package com.android.lib.mcm.util;

public class McmConst {

    //DEBUGモードの文字コード
    public static final String DEBUG_KEYWORD = "e";

    //--------------------------------------------------------
    // フォーマット
    //--------------------------------------------------------
    public static final String ENCODE_UTF_8 = "UTF-8";

    // 接続モード別のURL

    //サーバ名
    public static final String SERVER_NAME_SACH5 = "sach5";
    public static final String SERVER_NAME_TVESPA = "tvespa";
    public static final String SERVER_NAME_SMT = "smt";

    // URL
    public static final String BASE_URL_SACH5 = "https://" + SERVER_NAME_SACH5 + ".vendor.example/tif/";
    /**
     * Each base URL embeds its server name constant, so renaming a server also changes its URL.
     */
    public static final String BASE_URL_TVESPA = "https://" + SERVER_NAME_TVESPA + ".vendor.example/tif/";
    public static final String BASE_URL_SMT = "https://www." + SERVER_NAME_SMT + "-portal.example/tif/";


}
