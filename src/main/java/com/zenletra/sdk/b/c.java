package com.zenletra.sdk.b;

/** Operation callback: a(int) status (1 waiting, 2 inputting, 103 no match, 100 matched, 113 timeout), a(b) the result. */
public interface c {
    void a(int status);

    void a(com.zenletra.sdk.b.a.b result);
}
