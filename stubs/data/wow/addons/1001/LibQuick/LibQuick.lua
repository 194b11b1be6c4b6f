LibQuick = {}
function LibQuick:NewBars(n) return {Show = function() end} end
