package ru.pelraro.mrgservice.advertising.history;

interface HistoryStorage<T> {
    /** The stored value; never null. */
    T read();

    void write(T data);
}
