// sample wap2app template 1.1
