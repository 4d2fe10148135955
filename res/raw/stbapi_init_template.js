// STB API bootstrap template. StbWebView.buildInitJsScript replaces %__api_object_name__% and
// %__api_bridge_object_name__%, puts this text inside a function that already defines
// __galdato_define_basic_interface__(a) (the enum codes and one forwarding function per bridge
// method) and returns what __galdato_stbapi_initialize__() returns. The page runs
// eval(dunestbapi_factory.initializer()).
function __galdato_stbapi_initialize__()
{
    var apiName = '%__api_object_name__%';
    var bridge = window['%__api_bridge_object_name__%'];

    if (!bridge)
        return 'No bridge';

    if (window[apiName] && window[apiName].__initialized__)
        return 'Already initialized';

    var api = {};
    __galdato_define_basic_interface__(api);

    // The bridge hands structures over as JavaScript text and takes them back as JSON.
    api.getNetworkConfiguration = function ()
    {
        var text = bridge.getNetworkConfiguration();
        return text ? eval(text) : null;
    };

    api.setNetworkConfiguration = function (config)
    {
        return bridge.setNetworkConfiguration(
            typeof config === 'string' ? config : JSON.stringify(config));
    };

    api.getSubtitleTracksDescription = function ()
    {
        var text = bridge.getSubtitleTracksDescription();
        return text ? eval('(' + text + ')') : null;
    };

    // Playback events: the page registers one function(old_state, new_state, event); the STB
    // calls __invokePlaybackEventCallback with the dunestbapi_playback_state and _event codes.
    api.playbackEventCallback = null;

    api.setPlaybackEventCallback = function (callback)
    {
        api.playbackEventCallback = callback;
        return api.OK;
    };

    api.__invokePlaybackEventCallback = function (oldState, newState, event)
    {
        if (typeof api.playbackEventCallback === 'function')
            api.playbackEventCallback(oldState, newState, event);
    };

    api.__initialized__ = true;
    window[apiName] = api;
    return 'OK';
}
