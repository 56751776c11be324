package web

import io.toro.martini.security.annotation.ESBSecured
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class Guarded {

    @RequestMapping('/guarded/open')
    String open() {
        'open'
    }

    @ESBSecured(users = 'bob')
    @RequestMapping('/guarded/bob')
    String bob() {
        'for bob'
    }
}
