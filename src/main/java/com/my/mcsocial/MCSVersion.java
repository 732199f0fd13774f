package com.my.mcsocial;

/**
 * Версия библиотеки
 */
public class MCSVersion {

    /**
     * Версия библиотеки
     */
    public static final String LIB_VERSION = "2.2.12";

    /**
     * Номер сборки
     */
    public static final String LIB_BUILD = "8646";
}
