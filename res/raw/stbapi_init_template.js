// placeholder: the STB API issue writes this template
