// wap2app template script (placeholder): loaded into wap2app pages by the runtime.
