package io.toro.martini.web;

import io.toro.martini.MartiniRuntime;

import org.junit.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;

public class ProbeTest {
    @Test
    public void probe() throws Exception {
        MartiniRuntime.start("demo");
        MartiniRuntime.mvc().perform(get("/esbapi/packages")).andDo(print());
        MartiniRuntime.mvc().perform(get("/esbapi/packages").with(r -> { r.addHeader("Authorization", "Basic YWRtaW46YWRtaW4="); return r; })).andDo(print());
    }
}
