// Features of every model; the model's own feature file is appended after this one.
var feature = {};
