package ru.pelraro.mrgservice;

/**
 * Looks up classes that may or may not be in the app.
 */
public class MRGSReflection {
    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
