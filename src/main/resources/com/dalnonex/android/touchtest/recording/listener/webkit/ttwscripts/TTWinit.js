// Loaded last. The scripts may be injected again into the same page, so the listeners and the
// dialog watch are set up once. window.ttr_initialized tells the Java side the page is ready.
if (!window.ttr_initialized) {
    TTW.watchDialogs();
    TTW.startRecorder();
    window.ttr_initialized = true;
}
