package services

import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class Echo {

    @RequestMapping('/echo/{word}')
    String echo(@PathVariable('word') String word) {
        word.toUpperCase()
    }
}
