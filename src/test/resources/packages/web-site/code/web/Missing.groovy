package web

import io.toro.martini.api.APIException
import org.springframework.http.HttpStatus

throw new APIException('No such order', HttpStatus.NOT_FOUND)
