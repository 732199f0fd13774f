package ru.pelraro.mrgservice.advertising.history;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.utils.optional.Supplier;

/** The time now, in seconds since the epoch. */
class CurrentTimeProvider implements Supplier<Integer> {
    @Override
    public Integer get() {
        return MRGS.timeUnix();
    }
}
