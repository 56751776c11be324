package com.example

def who = binding.hasVariable('name') ? name : 'world'
"Hello, ${who}!"
