package services

"Hello, ${binding.hasVariable('name') ? name : 'world'}!"
