class Broken { def x( }
