package web

[name: 'web-site', size: 2]
