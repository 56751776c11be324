package com.example

import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Greets people.
 */
@RestController
class Greeter {

    /**
     * Says hi.
     */
    @RequestMapping('/greet')
    String greet(String name) {
        "Hi ${name} from ${esb.getPackage()}"
    }

    int add(int a, int b) {
        a + b
    }
}
